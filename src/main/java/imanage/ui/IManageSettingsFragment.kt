/*
 * Settings screen that links or unlinks the document-management account. The three label views are
 * looked up once in onViewCreated, and showAccount fills them from preferences. showAccount runs
 * on every onResume, so an account linked in the host activity shows when the user returns. The
 * same row's click either clears the stored account values or starts that activity, depending on
 * whether a secure auth token is stored.
 */
package imanage.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import fenvotor.com.saltim.R

/**
 * Settings page of the document export: shows the linked document-management account and links
 * one (the sign-in of the export screens) or unlinks it (forgets its token and user).
 */
class IManageSettingsFragment : Fragment() {

    /**
     * Lateinit views are assigned in onViewCreated; showAccount must not run before that.
     */
    private lateinit var accountName: TextView
    private lateinit var accountAddress: TextView
    private lateinit var linkText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_imanage_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        accountName = view.findViewById(R.id.connected_account_name)
        accountAddress = view.findViewById(R.id.connected_account_address)
        linkText = view.findViewById(R.id.link_unlink_account_text)
        (requireActivity() as AppCompatActivity).supportActionBar?.title = getString(R.string.imanage_settings_title)
        view.findViewById<View>(R.id.link_unlink_account_layout).setOnClickListener {
            if (isLinked()) {
                // Unlinking writes null to the token, user id, customer name and email keys, then
                // redraws the row from preferences.
                for (key in listOf("imanage_auth_token", "imanage_user_id", "imanage_customer_name", "imanage_customer_email")) {
                    PrefsHelper.putString(key, null)
                }
                showAccount()
            } else {
                // Linking leaves this screen; the result is picked up by onResume.
                startActivity(Intent(requireContext(), IManageHostActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showAccount()
    }

    private fun isLinked() = !PrefsHelper.getSecureString("imanage_auth_token", null).isNullOrEmpty()

    /**
     * When linked, the row shows the stored name and email (empty if missing) and offers unlink;
     * otherwise it shows the no-account text, a blank address and the link action.
     */
    private fun showAccount() {
        val linked = isLinked()
        accountName.text = if (linked) PrefsHelper.getString("imanage_customer_name", "") else getString(R.string.imanage_no_account)
        accountAddress.text = if (linked) PrefsHelper.getString("imanage_customer_email", "") else ""
        linkText.setText(if (linked) R.string.imanage_unlink_account else R.string.imanage_link_account)
    }
}
