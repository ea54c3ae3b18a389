/*
 * Drives a chat export to a stub document server end to end under Robolectric. exportScreen
 * enables the service by policy, signs in, stores three messages, installs a fake browser and taps
 * export on the contact's screen, which starts the host activity. signInInTheBrowser then plays
 * the browser's part: it follows AppAuth's request to the stub's sign-in page, reads the redirect
 * and feeds it back through AppAuth's receiver. Each test then either picks a workspace and folder
 * and exports, checking the single uploaded document, or expects the failure toast. After each
 * test the policy entry is removed and the stub stopped.
 */
package com.fenvotor.saltim.imanage

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.imanage.ui.view.fragment.IManageFolderFragment
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.google.gson.JsonObject
import fenvotor.com.saltim.R
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.imanage.DocumentServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/**
 * Exporting a chat to the document-management service, from the contact's screen: the
 * OAuth sign-in in the browser, the workspaces and folders of the service, one uploaded document
 * holding the chat's messages; a refused sign-in gives the code's auth-failure message.
 */
@RunWith(RobolectricTestRunner::class)
class IManageExportTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own stub. It is started
     * with the same secret that exportScreen later puts in the policy.
     */
    private val docs = DocumentServer.start("imanage-secret")

    @After fun stop() {
        // The policy entry and the stub both belong to one test. Removing them keeps the next test
        // from seeing this one's service.
        SignedIn.servers().policy.remove("enable_imanage")
        docs.stop()
    }

    @Test
    fun aChatWithThreeMessagesIsUploadedAsOneDocument() {
        // One workspace holding one folder, so each list below has a single row and tapping
        // position 0 picks it.
        val folder = docs.addFolder(docs.addWorkspace("Matters"), null, "Chats")
        val host = exportScreen("Bo Export", "Ann Export")
        signInInTheBrowser(host)

        SignedIn.until("the workspaces") { rows(host)?.adapter?.itemCount == 1 }
        tapRow(host, 0)
        SignedIn.until("the workspace's folders") { rows(host)?.adapter?.itemCount == 1 }
        tapRow(host, 0)
        SignedIn.until("the folder") { current(host) is IManageFolderFragment }
        (current(host) as IManageFolderFragment).view!!.findViewById<View>(R.id.export_button).performClick()
        // The host finishing is taken as the end of the upload. The wait is longer than the others
        // because the upload goes over HTTP to the stub.
        SignedIn.until("the upload", 60) { host.isFinishing }

        val uploaded = docs.documents(folder)
        assertEquals(1, uploaded.size)
        // The document is read as text, and each body must appear in it, both the outgoing ones
        // and the incoming one.
        val text = String(uploaded.single().content)
        for (body in listOf("first line", "second line", "third line")) assertTrue(text, text.contains(body))
    }

    @Test
    fun aRefusedSignInGivesTheAuthFailureMessage() {
        // The stub turns the sign-in down, so the flow ends with the host finishing and the last
        // toast carrying the auth-failure text.
        docs.refuseSignIn = true
        val host = exportScreen("Cy Export", "Di Export")
        signInInTheBrowser(host)
        SignedIn.until("the failure") { host.isFinishing }
        assertEquals("Could not authenticate", ShadowToast.getTextOfLatestToast())
    }

    /** Signs [me] in with the service enabled by policy, stores a chat with [peer] and taps export on the contact's screen. */
    private fun exportScreen(peer: String, me: String): Activity {
        val server = SignedIn.servers()
        // The policy points the app at the stub's URL and gives it the secret the stub was started
        // with.
        server.policy.add("enable_imanage", JsonObject().apply {
            addProperty("imanage_host", docs.url()); addProperty("imanage_client_secret", "imanage-secret")
        })
        val bob = server.enroll(peer)
        SignedIn.signIn(me)
        SignedIn.until("the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.jid } }
        for ((i, body) in listOf("first line", "second line", "third line").withIndex()) {
            DatabaseManager.getMessageDao().insert(Message2().apply {
                // Message 1 is incoming and messages 0 and 2 are outgoing, so the chat holds both
                // directions. The fixed packet ids keep the three rows apart.
                related_jid = bob.jid; this.body = body; outgoing = i != 1; composed_time = Date(); created_time = Date()
                packet_id = "export-$i"; group_event = false
            })
        }
        installBrowser()
        // This is the screen the sign-in left open. After ContactInfoActivity.start, its next
        // started intent is the one for the contact's screen.
        val main = SignedIn.next!!.get() // the contacts list opens a contact's screen so
        ContactInfoActivity.start(main, bob.jid)
        val info = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        info.findViewById<View>(R.id.exportLayout).performClick()
        return Robolectric.buildActivity(IManageHostActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
    }

    /** The browser: AppAuth opens the service's sign-in page; its redirect comes back through AppAuth's receiver. */
    private fun signInInTheBrowser(host: Activity) {
        // The host started AppAuth's activity for a result. That request's intent is replayed
        // here, and its result is returned to the host at the end.
        val request = shadowOf(host).nextStartedActivityForResult
        val auth = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request.intent).setup()
        val page = shadowOf(auth.get()).nextStartedActivity
        // The sign-in page is fetched straight from the stub. With redirects off, the Location
        // header holds the redirect the stub answers with, instead of being followed.
        val http = URL(page.dataString).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        val redirect = http.getHeaderField("Location")
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup()
        // The receiver forwards the redirect to AuthorizationManagementActivity. Delivering that
        // intent and resuming it lets AppAuth finish and set its result.
        auth.newIntent(shadowOf(receiver.get()).nextStartedActivity).resume()
        // The host gets AppAuth's result code and intent as the answer to its original request, as
        // if the browser had returned.
        shadowOf(host).receiveResult(request.intent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
    }

    /**
     * The fragment the navigation host currently shows, which is the one the user sees.
     */
    private fun current(host: Activity) = ((host as IManageHostActivity).supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    private fun rows(host: Activity): RecyclerView? = current(host)?.view?.let { find(it) }

    /**
     * A depth-first search through the view tree that returns the first RecyclerView it finds, or
     * null if there is none.
     */
    private fun find(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    private fun tapRow(host: Activity, i: Int) {
        val list = rows(host)!!
        // Measuring and laying out at 1000 by 1000 makes the list create view holders, so
        // findViewHolderForAdapterPosition can return the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }

        /** A browser on the device (AppAuth signs in through one). */
        fun installBrowser() {
            // The resolve info is registered for an http VIEW intent in the browsable category, so
            // a lookup for a browser finds this activity. The package is also installed so that it
            // is known to the package manager.
            val pm = shadowOf(SignedIn.app.packageManager)
            val filter = IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
            }
            val info = ResolveInfo().apply {
                this.filter = filter
                activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "org.example.browser.Main" }
            }
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), info)
            pm.installPackage(PackageInfo().apply { packageName = "org.example.browser"; signatures = arrayOf(Signature("00")) })
        }
    }
}
