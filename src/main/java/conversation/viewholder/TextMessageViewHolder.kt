/*
 * Binds a plain-text chat message to its row. It uses either a single message body or, for a
 * forwarded broadcast, a title and body pair. Rows are recycled, so bind resets visibility,
 * listeners, colour and typeface on every call. That way nothing carries over from the message the
 * row showed before. Whether links and long-press are active follows selectionMode.
 */
package conversation.viewholder

import android.graphics.Typeface
import android.os.Trace
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import ui.hasAttachment
import ui.hasBody
import app.utils.formattedHtmlToSpannable
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService
import app.scope.ActivityIOScope
import app.ui.datetime.RelativeDateFormatter
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R

internal class TextMessageViewHolder(
    view: View,
    timeService: RelativeDateFormatter,
    activityIOScope: ActivityIOScope,
    preferenceService: PreferenceService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) : MessageViewHolder2(
    view, timeService, activityIOScope, preferenceService, mpopService, textUtilsService, messageRepository,
    groupRepository, groupMemberRepository, contactRepository
) {
    /**
     * The single text view used for non-broadcast messages. It is hidden when the broadcast views
     * are used.
     */
    val messageBody: TextView = view.findViewById(R.id.message_body)
    /**
     * The application instance, used for string and colour lookups.
     */
    val app: SaltIMApplication = SaltIMApplication.getInstance()

    /**
     * The superclass bind runs first. It sets the message and shared views that bindBroadcastText
     * reads.
     */
    override fun bind(
        message: Message2,
        showHeader: Boolean,
        selectionMode: Boolean,
        showStatus: Boolean,
        isLastInGroup: Boolean,
        showAvatar: Boolean
    ) {
        super.bind(message, showHeader, selectionMode, showStatus, isLastInGroup, showAvatar)

        if (message.isForwardedBroadcastMessage) {
            bindBroadcastText()
        } else {
            // This section is only closed at the end of the branch, so an exception in between
            // leaves it open.
            Trace.beginSection("TextMessageViewHolder.bind")

            // Hides the broadcast views a recycled row may still show.
            broadcastTitle.visibility = View.GONE
            broadcastBody.visibility = View.GONE

            val body = messageBody
            body.visibility = View.VISIBLE
            body.apply {
                // In selection mode, taps select the row instead of opening links, and long-press
                // is turned off.
                if (selectionMode) {
                    linksClickable = false
                    autoLinkMask = 0
                    setOnClickListener(selectClickListener)
                    setOnLongClickListener(null)

                } else {
                    linksClickable = true
                    autoLinkMask = Linkify.ALL

                    setOnClickListener(normalClickListener)
                    setOnLongClickListener(longClickListener)
                }

                // The body is converted from formatted HTML into a styled span. The movement
                // method then makes any links in it clickable.
                text = message.body.formattedHtmlToSpannable()
                movementMethod = LinkMovementMethod.getInstance()
                setTextSize(this@TextMessageViewHolder.getTextSize())

                // An attachment id without an attachment or body means the attachment was removed.
                // A placeholder text in bold italic is shown instead.
                if (message.attachment_id != null && !message.hasAttachment() && !message.hasBody()) {
                    text = app.getString(R.string.attachment_has_been_deleted)
                    setTextColor(app.getColor(R.color.mainText60))
                    setTypeface(null, Typeface.BOLD_ITALIC)
                } else {
                    if (message.outgoing) {
                        setTextColor(app.getColor(R.color.secondaryLight))
                    } else {
                        setTextColor(app.getColor(R.color.mainText))
                    }
                    // The typeface is reset because a recycled view may still carry bold italic
                    // from a deleted-attachment row.
                    setTypeface(null, Typeface.NORMAL)
                }
            }

            Trace.endSection()
        }
    }

    /**
     * Shows a forwarded broadcast as a title and an optional body, and hides the plain body view.
     */
    override fun bindBroadcastText() {
        if (message.isForwardedBroadcastMessage) {
            // Title and body of a forwarded broadcast are separated by a blank line
            val bodyParts = message.body!!
                .split("\n\n", limit = 2)

            with(broadcastTitle) {
                if (bodyParts.size == 2) {
                    with(broadcastBody) {
                        text = bodyParts[1]

                        // The body view is made visible only when the text after the separator is
                        // non-empty.
                        if (text.isNotEmpty()) {
                            setTextSize(this@TextMessageViewHolder.getTextSize())
                            visibility = View.VISIBLE
                        }
                    }
                } else if (message.outgoing) {
                    // An outgoing title with no body gets 10dp of bottom padding in pixels. For
                    // example, that is 20px at a density of 2.0.
                    setPadding(0, 0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, SaltIMApplication.getInstance().applicationContext.resources.displayMetrics).toInt())
                }

                text = bodyParts[0]
                setTextSize(this@TextMessageViewHolder.getTextSize())
                visibility = View.VISIBLE
            }

            // The plain body view stays hidden so only the broadcast views show.
            messageBody.visibility = View.GONE
        }
    }
}
