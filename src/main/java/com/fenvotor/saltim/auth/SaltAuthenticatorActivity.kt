/*
 * Runs the sign-in screen that turns a domain and a passcode into a stored device account. A tap
 * on verify disables the form and starts BrokerTask, which fetches the domain's meta.json from the
 * broker off the main thread and fills its host fields. Back on the main thread it builds
 * AppConfig from those fields and hands the passcode to the view model's coroutines.
 * onVerifyComplete then takes the verification result, creates or updates the AccountManager
 * entry, stores preferences, sets the activity result and starts the connection. The failure
 * branches in onPostExecute and onVerifyComplete call resetLoginForm to give the form back.
 */
package com.fenvotor.saltim.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.lifecycle.viewModelScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.api.VerifiedMessage
import com.fenvotor.saltim.receivers.ConnectionReceiver

import com.fenvotor.saltim.ui.activities.BaseActivity
import base.HelloSuccessListener
import app.account.AccountHelper
import app.chat.ConnectionManager
import app.chat.JidHolder
import app.chat2.ChatHelpers
import app.chat2.HideKeyboardTask
import app.profile.AppConfig
import app.profile.RuntimeProfile
import app.events.RefreshAccountInfoEvent
import org.greenrobot.eventbus.EventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import fenvotor.com.saltim.R

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

import timber.log.Timber

/**
 * Acts as its own click listener and text watcher, so onClick dispatches on the view id, and the
 * watcher callbacks fire the same way for both input fields.
 */
class SaltAuthenticatorActivity : BaseActivity(), View.OnClickListener, TextWatcher {

    /**
     * Help card shown or hidden by the no-verification-email link and hidden again by its own
     * button.
     */
    lateinit var dialog: CardView
    lateinit var progressBar: ProgressBar
    /**
     * Looked up once in onCreate; null means no account exists yet, which makes onVerifyComplete
     * create one instead of only updating the stored password and key.
     */
    var account: Account? = null
    lateinit var domainInputEditText: TextInputEditText
    lateinit var verificationInputEditText: TextInputEditText
    lateinit var domainInputLayout: TextInputLayout
    lateinit var verificationCodeInputLayout: TextInputLayout
    lateinit var verifyButton: Button
    lateinit var logo: ImageView
    lateinit var versionDisplay: TextView
    lateinit var buildDisplay: TextView
    lateinit var noVerificationEmail: TextView
    lateinit var dialogButton: Button
    lateinit var dialogDescription: TextView

    /**
     * Activity-scoped view model whose viewModelScope runs the token sync and passcode
     * verification, so those coroutines follow the view model's lifetime rather than BrokerTask's.
     */
    val viewModel by viewModels<SaltAuthenticatorActivityViewModel>()

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authenticator)

        // Enable change transitions for the root layout of the login screen
        findViewById<ViewGroup>(R.id.root).layoutTransition
            .enableTransitionType(LayoutTransition.CHANGING)

        Timber.i("Opening auth screen")

        domainInputEditText = findViewById(R.id.domain_input_edit_text)
        verifyButton = findViewById(R.id.login)
        logo = findViewById(R.id.logo)
        versionDisplay = findViewById(R.id.textVersion)
        buildDisplay = findViewById(R.id.textBuild)
        dialog = findViewById(R.id.dialog)
        noVerificationEmail = findViewById(R.id.noVerificationEmail)
        dialogButton = findViewById(R.id.dialog_button)
        dialogDescription = findViewById(R.id.dialog_description)
        verificationInputEditText = findViewById(R.id.passcode_input_edit_text)
        domainInputLayout = findViewById(R.id.domain_input_layout)
        verificationCodeInputLayout = findViewById(R.id.verification_code_input_layout)
        progressBar = findViewById(R.id.progress)
        val titleMessage: TextView = findViewById(R.id.titleMessage)
        // Tapping the logo gives the user a way to dismiss the soft keyboard.
        logo.setOnClickListener { ChatHelpers.hideKeyboard(applicationContext, it) }

        // Decides the create-or-update branch later taken in onVerifyComplete.
        account = AccountHelper.findAccount(viewModel.saltAccountService.context)

        verifyButton.setOnClickListener(this)
        verificationInputEditText.addTextChangedListener(this)

        // Automatically change the domain input to uppercase
        domainInputEditText.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // The same watcher sits on both fields, so editing either re-enables verify. With the
        // AllCaps filter, typed "xyz" is stored as "XYZ", and the broker URL is built from the
        // uppercase text.
        domainInputEditText.addTextChangedListener(this)

        versionDisplay.text = "Version: 11.32.0"
        buildDisplay.text = "Build: 113200/9a1469e85 release" +
                "\nFri Aug 16 15:24:26 2024 +0100"

        // Forced visible here whatever the layout declares.
        noVerificationEmail.visibility = View.VISIBLE
        noVerificationEmail.setOnClickListener(this)
        dialogButton.setOnClickListener(this)
        dialogDescription.text = "If you have not received an invitation in your registered email inbox, please " +
                "contact your administrator to request a new " +
                "invitation.\n\nNew to Acme Messaging? Avail of a free trial by visiting www.vendor.example or by contacting sales@vendor.example"

    }

    /**
     * Any edit in either field turns verify back on, for example after a failed attempt or after
     * it was disabled by a click.
     */
    override fun afterTextChanged(s: Editable) {
        verifyButton.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Sends the user to the home screen instead of finishing; super is not called, so this screen
     * stays in place until the app is reopened.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Handles the verify button, the help link and the dialog button; the network check comes
     * first, so offline taps on any of them only show the toast.
     */
    override fun onClick(view: View) {
        // Prevent user interaction while there is no network connection
        if (!ConnectionReceiver.isNetworkConnected(applicationContext)) {
            Timber.i("[PRE-VERIFICATION] Cancelling verify as no network connection available")
            Toast.makeText(applicationContext,
                    applicationContext.getString(R.string.offline_operation_unavailable), Toast.LENGTH_SHORT)
                    .show()
            return
        }

        // The isEnabled test ignores taps while a request is running, because the form disables
        // the button before BrokerTask starts.
        if (view.id == R.id.login && verifyButton.isEnabled) {
            Timber.i("[PRE-VERIFICATION] Verify tapped")
            // Trimming with it <= ' ' strips spaces and control characters at both ends, so "
            // 1234\n" becomes "1234".
            val passcode = verificationInputEditText.text.toString().trim { it <= ' ' }
            val userDomain = domainInputEditText.text.toString().trim { it <= ' ' }
            ChatHelpers.hideKeyboard(applicationContext, view)

            Timber.i("[PRE-VERIFICATION] REQUEST_DOMAIN Enabled")
            // The passcode test uses the untrimmed text, so a passcode of only spaces passes here,
            // trims to "", and is caught later in onPostExecute.
            if (userDomain.isNotEmpty() && verificationInputEditText.text.toString().isNotEmpty()) {

                // Disable authentication form
                verifyButton.visibility = View.GONE
                // resetLoginForm undoes each of these steps one for one; any view disabled here
                // must be re-enabled there or it stays locked after a failure.
                progressBar.visibility = View.VISIBLE
                verifyButton.isEnabled = false
                verifyButton.alpha = 0.5f
                verificationInputEditText.isEnabled = false
                domainInputLayout.isEnabled = false
                verificationCodeInputLayout.isEnabled = false
                domainInputEditText.isEnabled = false

                // Get broker parameters and verify
                BrokerTask(userDomain, passcode).execute()
            } else {
                // Both checks run, so an empty domain and an empty passcode show their errors at
                // the same time; the text is styled by buildErrorText.
                if (domainInputEditText.text.toString().isEmpty()) {
                    Timber.i("Invalid domain name: " + domainInputEditText.text)
                    domainInputEditText.error = buildErrorText(getString(R.string.login_invalid_domain))
                }
                if (verificationInputEditText.text.toString().isEmpty()) {
                    Timber.i("Invalid passcode entered: " + verificationInputEditText.text)
                    verificationInputEditText.error = buildErrorText(getString(R.string.login_empty_passcode))
                }
            }
        } else if (view.id == R.id.noVerificationEmail) {
            // Each tap flips the card between GONE and VISIBLE.
            dialog.visibility =
                if (dialog.visibility != View.GONE) View.GONE else View.VISIBLE
            // Posts HideKeyboardTask onto the dialog's queue to run 100 ms later, after the
            // visibility change has been laid out.
            dialog.postDelayed(
                HideKeyboardTask(this, dialog),
                100
            )
        } else if (view.id == R.id.dialog_button) {
            // Closes the help card; the link can open it again.
            dialog.visibility = View.GONE
        }
    }

    /**
     * Inner AsyncTask holding the broker lookup for one verify attempt. doInBackground only writes
     * the fields below, and onPostExecute reads them on the main thread, so a new task is built
     * for each attempt.
     */
    internal inner class BrokerTask(val userDomain: String, val passcode: String?) :
            AsyncTask<Void, Void, Any?>() {

        /**
         * Gives callback classes constructed with this task a path back to the outer activity.
         */
        val activity: SaltAuthenticatorActivity
            get() = this@SaltAuthenticatorActivity

        /**
         * Each host field stays null until the matching key is read from meta.json and is passed
         * unchanged into RuntimeProfile.
         */
        private var portalHost: String? = null
        private var xmppHost: String? = null
        private var xmppDomain: String? = null
        private var conferenceDomain: String? = null
        private var conferenceHost: String? = null
        private var xmppServerAddress: String? = null
        private var xmppHostName: String? = null
        private var reportHost: String? = null
        private var bugReportUrl: String? = null
        private var spkiFingerprints: ArrayList<String>? = null

        /**
         * Starts empty rather than null. onPostExecute treats any non-empty value as failure, and
         * each later problem overwrites the earlier message, so only the last problem found is
         * logged.
         */
        private var errorMessage: String? = ""

        init {
            Timber.i("[PRE-VERIFICATION] New BrokerTask")
        }

        override fun doInBackground(vararg p0: Void?): Any? {

            // Set thread name
            this@BrokerTask.javaClass.simpleName.let {
                // Names the worker thread, e.g. "Salt-AT-BrokerTask", so its work can be told
                // apart in logs.
                Thread.currentThread().name = "Salt-AT-${it}"
            }

            // The domain is appended directly to the broker base URL, e.g. domain "XYZ" requests
            // <brokerUrl>XYZ/meta.json, so the base URL must end with its own separator.
            val metaUrl = SaltIMApplication.getInstance().brokerService.brokerUrl + "$userDomain/meta.json"
            Timber.i("[PRE-VERIFICATION] MetaUrl: $metaUrl")

            val request: Request = Request.Builder().url(metaUrl).build()

            try {
                Timber.i("[PRE-VERIFICATION] Sending meta request to broker")
                // Blocking call, acceptable only because this runs on the AsyncTask worker thread;
                // a fresh OkHttpClient is made for each attempt.
                val response = OkHttpClient().newCall(request).execute()
                if (response.isSuccessful) {
                    Timber.i("[PRE-VERIFICATION] broker response successful")
                    val responseBody = response.body!!
                    // string() reads the whole body and closes it, which is why only the
                    // unsuccessful branch below calls close.
                    val response = responseBody.string()

                    Timber.i(
                        "[PRE-VERIFICATION] Received json: " +
                                response.replace("\n", "  ")
                    )
                    try {
                        val jsonObject = JSONObject(response)
                        // PORTAL_HOST, XMPP_HOST, XMPP_DOMAIN and SPKI_FINGERPRINTS are required:
                        // a missing one sets errorMessage and fails the attempt.
                        if (jsonObject.has("PORTAL_HOST")) {
                            portalHost = jsonObject.getString("PORTAL_HOST")
                        } else {
                            errorMessage = "No portal host available from broker"
                            Timber.e("No portal host available from broker")
                        }
                        if (jsonObject.has("XMPP_HOST")) {
                            xmppHost = jsonObject.getString("XMPP_HOST")
                            xmppServerAddress = xmppHost
                            xmppHostName = xmppHost
                            // The conference names are derived rather than read, e.g. XMPP_HOST
                            // "chat.example.org" gives "conference.chat.example.org" for both
                            // conference fields.
                            conferenceDomain = "conference.$xmppHostName"
                            conferenceHost = conferenceDomain
                        } else {
                            errorMessage = "No xmpp host available from broker"
                            Timber.e("No xmpp host available from broker")
                        }
                        if (jsonObject.has("XMPP_DOMAIN")) {
                            xmppDomain = jsonObject.getString("XMPP_DOMAIN")
                        } else {
                            errorMessage = "No xmpp domain available from broker"
                            Timber.e("No xmpp domain available from broker")
                        }
                        // BUG_REPORT and REPORT_HOST are optional; when absent their fields stay
                        // null and no error is recorded.
                        if (jsonObject.has("BUG_REPORT")) {
                            bugReportUrl = jsonObject.getString("BUG_REPORT")
                        }
                        if (jsonObject.has("REPORT_HOST")) {
                            reportHost = jsonObject.getString("REPORT_HOST")
                        }
                        // optJSONArray returns null both when the key is missing and when its
                        // value is not an array, and both cases count as failure.
                        val jsonArray = jsonObject.optJSONArray("SPKI_FINGERPRINTS")
                        if (jsonArray != null) {
                            spkiFingerprints = ArrayList()
                            for (i in 0 until jsonArray.length()) {
                                spkiFingerprints!!.add(jsonArray.getString(i))
                            }
                        } else {
                            Timber.e(errorMessage)
                            errorMessage = "No SPKIs"
                        }
                    } catch (e: JSONException) {
                        // Thrown for a body that is not a JSON object or for a required key whose
                        // value getString cannot convert.
                        errorMessage = e.toString()
                        Timber.e(e.toString())
                    }
                } else {
                    errorMessage = "Failed to get meta info from broker. resp code: " +
                            response.code
                    Timber.e(errorMessage)
                    response.close()
                }
            } catch (e: IOException) {
                // Covers connection failures and timeouts; the message still reaches onPostExecute
                // and triggers the failure toast.
                errorMessage = "Error getting meta info from broker: $e"
                Timber.v(errorMessage)
            }

            // The result value is unused; outcomes travel through errorMessage and the host
            // fields.
            return null
        }

        /**
         * Runs on the main thread, so touching views and starting coroutines here is allowed.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)

            // If there was an issue getting meta information from the broker
            if (errorMessage != null && errorMessage!!.isNotEmpty()) {

                Timber.i(
                    "There was an issue getting details from the broker. " +
                            "ErrorString: $errorMessage"
                )

                Toast.makeText(
                    this@SaltAuthenticatorActivity.applicationContext,
                    "There was an issue verifying you. Please contact your administrator",
                    Toast.LENGTH_SHORT
                ).show()

                resetLoginForm()
            } else {
                // If the passcode is empty warn the user
                if (passcode != null && passcode.isEmpty()) {
                    Timber.i("Passcode is empty")
                    verificationInputEditText.error = getString(R.string.login_empty_passcode)
                    resetLoginForm()
                } else {
                    // Runtime config received so figures set
                    Timber.i("[PRE-VERIFICATION] Initialising runtime config with broker response")
                    // Built before either launch below, so both coroutines start with the new
                    // runtime profile already in place.
                    AppConfig.init(
                        RuntimeProfile(
                            userDomain, portalHost, xmppHost,
                            xmppDomain, conferenceDomain,
                            conferenceHost, xmppHostName,
                            xmppServerAddress, bugReportUrl,
                            reportHost, spkiFingerprints
                        ),
                        this@SaltAuthenticatorActivity.applicationContext
                    )

                    // Sync token needs to be updated with new runtime config
                    Timber.i("[PRE-VERIFICATION] Sync'ing cloud messaging token")
                    // Runs on viewModelScope's default main dispatcher and is not awaited, so the
                    // token sync and verification proceed with no order between them.
                    viewModel.viewModelScope.launch {
                        viewModel.syncMessagingToken()
                    }

                    // Verify passcode using the domain
                    val enteredPasscode = passcode!!
                    // Both callbacks wrap this task, and verification runs on Dispatchers.IO.
                    val resultCallback = VerifyResultCallback(this@BrokerTask)
                    val failureCallback = VerifyFailureCallback(this@BrokerTask)
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.verifyPasscode(enteredPasscode, failureCallback, resultCallback)
                    }
                }
            }
        }
    }

    /**
     * Restores every control that onClick disabled; safe to call repeatedly because it only sets
     * fixed values.
     */
    fun resetLoginForm() {
        verifyButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        verifyButton.isEnabled = true
        verifyButton.alpha = 1.0f
        verificationInputEditText.isEnabled = true
        domainInputLayout.isEnabled = true
        verificationCodeInputLayout.isEnabled = true
        domainInputEditText.isEnabled = true
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Called with the activity explicitly, so it can reach the view, form and view model of
         * the screen that started verification.
         */
        fun onVerifyComplete(
                activity: SaltAuthenticatorActivity,
                verifiedMessage: VerifiedMessage?, domain: String?,
                profile: String
        ) {
            // A null message is treated as no server connection: toast and reset, no account
            // change.
            if (verifiedMessage == null) {
                Timber.d("Something went wrong with verification")
                Toast.makeText(activity, R.string.no_server_connection, Toast.LENGTH_LONG)
                        .show()
                activity.resetLoginForm()
            } else if (verifiedMessage.status == "error") {
                Timber.d("Error while verifying")
                Toast.makeText(activity, verifiedMessage.reason, Toast.LENGTH_SHORT).show()
                activity.resetLoginForm()
            } else {
                // Add account if this is a first setup
                if (activity.account == null) {
                    // The account name is the verified user, and its type comes from the
                    // account_id string resource.
                    activity.account = Account(
                        verifiedMessage.user,
                        activity.viewModel.resourceProvider.getString(R.string.account_id)
                    )
                    val newAccount = activity.account!!
                    // On success domain must be non-null, since !! throws otherwise; it is stored
                    // under "key".
                    val key = domain!!
                    val deviceId = activity.viewModel.deviceService.getDeviceId()
                    val accountManager = AccountManager.get(activity.viewModel.saltAccountService.context)
                    val userData = Bundle()
                    userData.putString("key", key)
                    userData.putString("deviceID", deviceId)
                    userData.putString("PROFILE", profile)
                    // Stores the verified pass as the account password, together with the domain,
                    // device id and profile as user data.
                    accountManager.addAccountExplicitly(newAccount, verifiedMessage.pass, userData)
                    SaltIMApplication.getInstance().stanzaSender =
                        ConnectionManager(activity.applicationContext)
                } else {
                    // Update account credentials
                    val existingAccount = activity.account!!
                    // Only the password and "key" are updated here; deviceID and PROFILE keep
                    // their first stored values, and the profile argument goes unused in this
                    // branch.
                    val key = domain!!
                    val accountManager = AccountManager.get(activity.viewModel.saltAccountService.context)
                    accountManager.setPassword(existingAccount, verifiedMessage.pass)
                    accountManager.setUserData(existingAccount, "key", key)
                }

                // Set customer display in prefs
                PrefsHelper.putString("customer_display", verifiedMessage.customer)

                // Set result
                val result = Intent().putExtra(
                    AccountManager.KEY_ACCOUNT_NAME,
                    verifiedMessage.user
                )
                // Reports the account name to whoever started this screen; the activity is not
                // finished here.
                activity.setResult(Activity.RESULT_OK, result)

                Timber.v("REPORT-INFO: received credentials user: ${verifiedMessage.user}")

                Timber.d("Starting service as we have successfully authenticated")
                Timber.w("XMPPService onVerifyComplete")
                // Runs after the account is stored, so the connection can read the new
                // credentials.
                ConnectionManager.connectAndAvailability()

                // Marks setup as done in preferences once credentials are stored.
                activity.viewModel.preferenceService.putBoolean(
                    "setup_complete",
                    true
                )
                // Records the verified user as the current JID user.
                JidHolder.instance.apply {
                    jidUser = verifiedMessage.user
                }

                // Lets subscribers reload account details now that the credentials have changed.
                EventBus.getDefault().post(RefreshAccountInfoEvent())
                Timber.v("RDI: ReportDeviceInfo as we have successfully authenticated")
                // Sends device info with a HelloSuccessListener bound to this activity attached
                // before execute, so the listener is in place before the task runs.
                HelloTask(null, false).apply {
                    this.addOnCompleteSuccessListener(
                        HelloSuccessListener(
                            activity
                        )
                    )
                    this.execute()
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
    /**
     * Wraps the message in a span coloring all of it black, e.g. a 12-character message gets a
     * span covering 0 to 12; onClick uses it for field errors.
     */
    fun buildErrorText(string: String) : SpannableStringBuilder{
        val highlight = ForegroundColorSpan(resources.getColor(android.R.color.black)) // Black text
        val ssbuilder = SpannableStringBuilder(string)
        ssbuilder.setSpan(highlight, 0, string.length, 0)
        return ssbuilder
    }
}
