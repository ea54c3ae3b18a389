/*
 * Runs an AppAuth authorization flow and shows its progress in a scrollable text view. On first
 * creation, onCreate launches the view model's auth intent with request code 202. onActivityResult
 * passes the returned intent to the view model. A successful authorization response is then
 * exchanged for tokens through an AuthorizationService that is created on first use and disposed
 * in onDestroy. Button clicks and the permission and document-picker results go to listener and
 * callback objects that receive this activity, and the status observer is attached only between
 * onResume and onPause.
 */
package com.fenvotor.saltim.imanage.ui.view.activity

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelLazy
import net.openid.appauth.ClientSecretBasic as ClientId
import callbacks.LocationPermissionCallback
import clicks.ButtonClickListener
import clicks.FolderClickListener
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import documents.DocumentResultCallback
import app.ui.listeners.ActivityClickListener
import app.ui.listeners.StoragePermissionClickListener
import app.groupinfo.dialogs.ThemedActivity
import app.ui.listeners.TitleTextObserver
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import permission.PermissionChecker
import fenvotor.com.saltim.R
import timber.log.Timber
import tokens.TokenExchangeCallback

class IManageActivity : ThemedActivity() {

    /**
     * The view model is scoped to this activity's ViewModelStore, so the same instance survives
     * configuration changes and handles both buildAuthIntent and handleAuthResponse.
     */
    private val viewModelLazy = ViewModelLazy(IManageActivityViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras })
    val viewModel: IManageActivityViewModel by this.viewModelLazy

    lateinit var getWorkspacesButton: Button
    lateinit var getFoldersButton: Button
    lateinit var uploadButton: Button
    lateinit var getUserInfoButton: Button

    lateinit var textView: TextView
    lateinit var dependency: PermissionChecker

    /**
     * A single observer instance is kept so that onPause removes exactly the observer that
     * onResume added.
     */
    private val authObserver = TitleTextObserver(this)

    /**
     * Null until the first token exchange, then reused; it is reset to null in onDestroy.
     */
    private var authService: AuthorizationService? = null

    /**
     * Both launchers are registered while fields are initialized, because
     * registerForActivityResult throws if it is called after the activity has reached STARTED.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), LocationPermissionCallback(this, 3))

    val openDocumentLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), DocumentResultCallback(this))

    ////////////////////////////////////////////////////////////
    /// LIFECYCLE
    ////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(SaltIMApplication.themeResId)

        setContentView(R.layout.activity_imanage)

        getUserInfoButton = findViewById(R.id.user_info_button)
        getWorkspacesButton = findViewById(R.id.workspaces_button)
        getFoldersButton = findViewById(R.id.folders_button)
        uploadButton = findViewById(R.id.upload_button)

        textView = findViewById(androidx.media.R.id.text)

        getUserInfoButton.setOnClickListener(ButtonClickListener(this, 1))
        getWorkspacesButton.setOnClickListener(ActivityClickListener(this, 0))
        getFoldersButton.setOnClickListener(FolderClickListener(this, 2))
        uploadButton.setOnClickListener(StoragePermissionClickListener(this))

        textView.movementMethod = ScrollingMovementMethod()

        val authIntent = viewModel.buildAuthIntent()

        // Request code of the authorization flow.
        if (savedInstanceState == null) {
            // Skipped when state is restored, so a rotation does not start the authorization flow
            // a second time; the pending result still arrives in onActivityResult.
            startActivityForResult(
                authIntent,
                202
            )
        }
    }

    override fun onDestroy() {
        // Releases the service's resources; nulling the field lets a later retrieveTokens call
        // build a fresh service instead of using a disposed one.
        authService?.dispose()
        authService = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.i("[IMANAGE] onActivityResult")

        if (requestCode == 202) {
            // Without the returned intent there is no response or exception to parse, so the
            // result is dropped.
            if (data == null) {
                Timber.e("Received null intent. Cannot continue.")
                return
            }

            // The callback receives an exception or an authorization response; when both are null,
            // nothing happens and no token exchange starts.
            viewModel.handleAuthResponse(data) { state, authEx ->
                if (authEx != null) {
                    Timber.i("[IMANAGE] received authException. Cannot continue: $authEx")
                } else if (state != null) {
                    Timber.i("[IMANAGE] authResponse not null. Handling successful auth response: $state")
                    retrieveTokens(state)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Remove the observer.
        viewModel.statusLiveData.removeObserver(this.authObserver)
    }

    override fun onResume() {
        super.onResume()

        // Add an observer to the LiveData in the viewmodel.
        viewModel.statusLiveData.observe(this, this.authObserver)
    }

    // Exchanges the authorization code for tokens.
    private fun retrieveTokens(authResponse: AuthorizationResponse) {
        Timber.i("[IMANAGE] retrieve tokens")
        // The token request carries the authorization code from the response, together with the
        // code verifier if the original request used one.
        val tokenRequest = authResponse.createTokenExchangeRequest()
        // Reuses the stored service or creates one and stores it, so repeated exchanges share the
        // single instance that onDestroy disposes.
        val service = authService ?: AuthorizationService(this).also { authService = it }
        // The client authenticates with HTTP Basic credentials, and the result is delivered
        // asynchronously to TokenExchangeCallback built with this activity.
        service.performTokenRequest(
            tokenRequest,
            ClientId("YOUR_CLIENT_ID"),
            TokenExchangeCallback(this)
        )
    }
}
