/*
 * A touch listener for one conversation row that acts only when the finger lifts or the gesture is
 * cancelled. At that point it reads the owner's view translation. Past +150dp it adjusts the
 * unread flag of the row's group or contact, refreshes the row and posts a message event. Past
 * -150dp it builds a burn-conversation dialog for the row's jid. It never consumes the touch.
 */
package app.message.swipe

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.chat.broadcast.ConversationAdapter

import com.fenvotor.saltim.db.MessageDao

import app.dialogs2.BurnConversationDialog
import app.groupchat.RecipientResolver

internal class SwipeTouchListener(
    private val owner: SwipeActionCallback,
    private val viewHolder: RecyclerView.ViewHolder
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Any action other than up or cancel sets this shared owner flag back to false, so it is
        // true only while the gesture ends.
        owner.skipAbsoluteDirection = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
        if (owner.skipAbsoluteDirection) {
            // The threshold is in pixels: if dpToPx(150) gives 450, a translation of 400 triggers
            // neither branch.
            if (owner.mView.translationX >= owner.dpToPx(150)) {
                // Swiped right
                val position = viewHolder.bindingAdapterPosition
                val m = owner.chatDataSource.messagesFragment
                // The holder is looked up from the binding position. If that row is not laid out,
                // holder and jid are null and nothing happens.
                val holder =
                    m.messagesRecycler.findViewHolderForAdapterPosition(position) as ConversationAdapter.ConversationViewHolder?
                val jid = holder?.jid
                if (jid != null) {
                    // Plain jids take the group path, and all others take the one-to-one contact
                    // path.
                    if (RecipientResolver.isPlainJid(jid)) {
                        val group = m.groupRepository.findGroupByJid(jid)
                        if (group != null) {
                            // unread incoming messages of the group
                            val query = m.viewModel.messageRepository.messageDao.queryBuilder()
                            query.where(MessageDao.Properties.Group_jid.eq(jid))
                            query.where(MessageDao.Properties.Outgoing.eq(false))
                            query.where(MessageDao.Properties.Read_time.isNull())
                            query.where(MessageDao.Properties.Group_event.eq(false))
                            // If unread incoming non-event messages exist, the flag is forced to
                            // false. Otherwise it toggles, so a group with none and unread false
                            // becomes true.
                            if (query.count() > 0) {
                                group.unread = false
                            } else {
                                group.unread = !group.unread
                            }
                            group.update()
                        }
                    } else {
                        val contact = m.contactRepository.findContactByJid(jid)
                        if (contact != null) {
                            // unread incoming messages of the single chat
                            val query = m.viewModel.messageRepository.messageDao.queryBuilder()
                            // A message belongs to the chat if either related_jid or handle
                            // matches. A null group_jid then excludes group messages.
                            query.whereOr(
                                MessageDao.Properties.Related_jid.eq(jid),
                                MessageDao.Properties.Handle.eq(jid)
                            )
                            query.where(MessageDao.Properties.Group_jid.isNull())
                            query.where(MessageDao.Properties.Outgoing.eq(false))
                            query.where(MessageDao.Properties.Read_time.isNull())
                            query.where(MessageDao.Properties.Group_event.eq(false))
                            if (query.count() > 0) {
                                contact.unread = false
                            } else {
                                contact.unread = !contact.unread
                            }
                            contact.update()
                        }
                    }

                    // holder cannot be null here, because jid was read from it.
                    holder!!.refresh()
                    m.viewModel.messageRepository.postMessageEvent(jid)
                }
            } else if (owner.mView.translationX <= owner.dpToPx(-150)) {
                // swiped left
                val deletePos = viewHolder.bindingAdapterPosition
                val m = owner.chatDataSource.messagesFragment
                val holder = m.messagesRecycler.findViewHolderForAdapterPosition(deletePos)
                        as ConversationAdapter.ConversationViewHolder?
                val jid = holder?.jid
                if (jid != null) {
                    // Constructing the dialog with the row's jid is the whole left-swipe action in
                    // this listener.
                    BurnConversationDialog(
                        m.activity,
                        jid,
                        m.context,
                        m.messageHistoryClearer,
                        m.messageRepository,
                        m.recipientResolver,
                        m.contactRepository
                    )
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's other touch handling still
        // runs.
        return false
    }
}
