/*
 * Shows a dialog telling the user that one capability (contacts, messages, calls or broadcasts) is
 * unavailable. Its icon, title and description are chosen from capabilityType and the AppConfig
 * profile name. All the work happens in onCreate: it inflates the layout, sizes the window and
 * binds the four views. It then evaluates one if/else expression to a Triple of drawable resource,
 * title and description, and applies that Triple in a single let block. The three profile branches
 * differ only in which drawable set they pick, while the string resources and their formatting are
 * shared. The OK button gets a FileStorageClickListener, and a CapabilityDismissListener is
 * attached last.
 */
package app.dialogs2

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.conversation.callbacks.FileStorageClickListener
import app.profile.AppConfig
import fenvotor.com.saltim.R

/**
 * capabilityType selects the message. Only the exact, case-sensitive strings "contacts",
 * "messages", "calls" and "broadcasts" map to their own icon and text.
 */
class CapabilityDialog(
        activityContext: Context,
        val capabilityType: String)
    : Dialog(activityContext, R.style.InfoDialog) {

    /**
     * All four view fields are lateinit and assigned only in onCreate, so reading any of them
     * before the dialog is created throws UninitializedPropertyAccessException.
     */
    lateinit var capabilityTitle: TextView
    lateinit var capabilityDescription: TextView
    lateinit var capabilityIcon: ImageView
    lateinit var capabilityButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_core_capabilities)
        // With cancelable false, neither the back key nor a touch outside the window cancels the
        // dialog; it closes only when dismiss() is called.
        setCancelable(false)

        // Layout init.
        window?.let {
            // A transparent window background leaves the layout's own background as the visible
            // shape, and setLayout makes the dialog full width and as tall as its content. Both
            // steps are skipped if window is null.
            it.setBackgroundDrawableResource(android.R.color.transparent)
            it.setLayout(MATCH_PARENT, WRAP_CONTENT)
        }

        // Definitions
        capabilityTitle = findViewById(R.id.capability_title)
        capabilityDescription = findViewById(R.id.capability_description)
        capabilityIcon = findViewById(R.id.capability_icon)
        capabilityButton = findViewById(R.id.capability_button)

        // A null profile name falls through to the default branch, because Kotlin's == is
        // null-safe.
        if(AppConfig.getProfileName() == "ENVESTNET") {
            val title = TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialogEnvestnet_Title))
            val description = TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialogEnvestnet_Description))
            val icon = ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialogEnvestnet_Icon))
        }
        else if(AppConfig.getProfileName() == "WABASH") {
            val title = TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialogWabash_Title))
            val description = TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialogWabash_Description))
            val icon = ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialogWabash_Icon))
        }
        else {
            val title = TextView(ContextThemeWrapper(capabilityTitle.context, R.style.InfoDialog_Title))
            val description = TextView(ContextThemeWrapper(capabilityDescription.context, R.style.InfoDialog_Description))
            val icon = ImageView(ContextThemeWrapper(capabilityIcon.context, R.style.InfoDialog_Icon))
        }

        // OK button
        capabilityButton.setOnClickListener(FileStorageClickListener(this, 1))

        // Set the text for the button.
        capabilityButton.text = capabilityButton.context.getString(R.string.OK)

        ( if(AppConfig.getProfileName() == "ENVESTNET") {
            // The app name used in the descriptions is the package's label from PackageManager. If
            // looking up its own package throws NameNotFoundException, applicationInfo is null and
            // the literal "Application" is used instead.
            val packageManager = context.packageManager
            val applicationInfo = try {
                packageManager.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val appName = applicationInfo?.let {
                packageManager.getApplicationLabel(it)
            } ?: "Application"

            // Each case yields Triple(drawable resource, title, description). The description
            // resources are format templates: "calls" passes appName as two arguments, the other
            // cases pass it once.
            when (capabilityType) {
                "contacts" -> Triple(
                    R.drawable.ic_contacts_unavailable_envestnet,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(appName)
                )
                "messages" -> Triple(
                    R.drawable.ic_messages_unavailable_envestnet,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(appName)
                )
                "calls" -> Triple(
                    R.drawable.ic_calls_unavailable_envestnet,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc).format(appName, appName)
                )
                "broadcasts" -> Triple(
                    R.drawable.ic_broadcasts_unavailable_envestnet,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
        }
        else if(AppConfig.getProfileName() == "WABASH") {
            // Same app-name lookup as the ENVESTNET branch; only the drawables chosen below
            // differ, carrying the _wabash suffix.
            val packageManager = context.packageManager
            val applicationInfo = try {
                packageManager.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val appName = applicationInfo?.let {
                packageManager.getApplicationLabel(it)
            } ?: "Application"

            when (capabilityType) {
                "contacts" -> Triple(
                    R.drawable.ic_contacts_unavailable_wabash,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(appName)
                )
                "messages" -> Triple(
                    R.drawable.ic_messages_unavailable_wabash,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(appName)
                )
                "calls" -> Triple(
                    R.drawable.ic_calls_unavailable_wabash,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc).format(appName, appName)
                )
                "broadcasts" -> Triple(
                    R.drawable.ic_broadcasts_unavailable_wabash,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
        }
        else {
            // Default profile: same app-name lookup, with the unsuffixed drawables.
            val packageManager = context.packageManager
            val applicationInfo = try {
                packageManager.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val appName = applicationInfo?.let {
                packageManager.getApplicationLabel(it)
            } ?: "Application"

            when (capabilityType) {
                "contacts" -> Triple(
                    R.drawable.ic_contacts_unavailable,
                    context.getString(R.string.contacts_unavailable_title),
                    context.getString(R.string.contacts_unavailable_desc).format(appName)
                )
                "messages" -> Triple(
                    R.drawable.ic_messages_unavailable,
                    context.getString(R.string.messages_unavailable_title),
                    context.getString(R.string.messages_unavailable_desc).format(appName)
                )
                "calls" -> Triple(
                    R.drawable.ic_calls_unavailable,
                    context.getString(R.string.calls_unavailable_title),
                    context.getString(R.string.calls_unavailable_desc).format(appName, appName)
                )
                "broadcasts" -> Triple(
                    R.drawable.ic_broadcasts_unavailable,
                    context.getString(R.string.broadcasts_unavailable_title),
                    context.getString(R.string.broadcasts_unavailable_desc).format(appName)
                )
                else -> Triple(R.drawable.bg_light_grey, "null", "null")
            }
        }
        ).let {
            // The whole if/else evaluates to one Triple, so icon, title and description are set in
            // one place for every profile. AppCompatResources resolves the drawable against the
            // dialog's context.
            capabilityIcon.setImageDrawable(AppCompatResources.getDrawable(context, it.first))
            capabilityTitle.text = it.second
            capabilityDescription.text = it.third
        }

        // Dismiss the dialog from its dismiss listener.
        setOnDismissListener(CapabilityDismissListener(this))
    }
}
