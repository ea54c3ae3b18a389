/*
 * Draws the swipe feedback for conversation rows in a RecyclerView driven by ItemTouchHelper. Rows
 * can be swiped left or right but not dragged, and a finished swipe triggers nothing here. On each
 * frame onChildDraw limits the row's translation to about ±300dp, installs a SwipeTouchListener
 * and paints a coloured strip under the revealed area with a fading icon. A right swipe shows the
 * accent strip with a mark-read or mark-unread icon, chosen from the chat's unread state in the
 * repositories; a left swipe shows the negative strip with the burn icon. The fields carry state
 * between frames: lastDx for the clamp, a progress and timestamp pair for each side's fade, and
 * hapticFired/thresholdReached for a single haptic tap.
 */
package app.message.swipe

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.broadcast.ConversationAdapter
import app.chat2.TextScale
import app.contacts.ChatDataSource
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import app.theme.AppColors
import com.fenvotor.saltim.db.MessageDao
import fenvotor.com.saltim.R
import androidx.core.content.ContextCompat
import kotlin.math.ceil

class SwipeActionCallback(
    val context: Context,
    chatDataSource: ChatDataSource,
    val contactRepository: ContactRepository,
    val messageRepository: MessageRepository,
    val groupRepository: GroupRepository,
    val groupChatService: RecipientResolver,
) : ItemTouchHelper.Callback() {

    /**
     * Set in getMovementFlags before any drawing, then replaced on each frame by the icon for the
     * side being swiped; reading it before getMovementFlags has run throws, since it is lateinit.
     */
    lateinit var imageDrawable: Drawable

    val chatDataSource: ChatDataSource = chatDataSource

    /**
     * The dX of the last frame whose default drawing was accepted; it stays frozen while the clamp
     * holds the row, so a smaller or larger dX shows the user moving back.
     */
    var lastDx            = 0f
    /**
     * Fade level of the right-side icon, kept between 0 and 1 and used as alpha fraction;
     * markReadLastTime holds the timestamp of its previous step.
     */
    var markReadProgress  = 0f
    var markReadLastTime  = 0L
    /**
     * Same pair as above for the left-side burn icon.
     */
    var burnProgress      = 0f
    var burnLastTime      = 0L

    val maxSwipeDp = 300

    /** Convert dp to px using the cached display density (TextScale.scale). */
    fun dpToPx(dp: Int): Int {
        // TextScale.scale is a shared density cache treated as unset while it equals 1.0, so each
        // call retries reading the display density until a different value is stored.
        val density = if (TextScale.scale == 1.0f) {
            try {
                TextScale.scale = context.getResources().getDisplayMetrics().density
            } catch (e: Exception) {
                e.printStackTrace()
            }
            TextScale.scale
        } else {
            TextScale.scale
        }
        // Rounds up, for example 150dp at density 2.625 gives 393.75 and so 394px; 0dp yields 0
        // without touching the density.
        return if (dp.toFloat() != 0.0f) ceil(dp.toFloat() * density).toInt() else 0
    }
    lateinit var mView: View
    var currentViewHolder: RecyclerView.ViewHolder? = null
    // skipAbsoluteDirection: when set, the next convertToAbsoluteDirection call returns 0
    // and clears the flag.
    var skipAbsoluteDirection = false
    // hapticFired: set true after the haptic feedback fired; prevents repeat firing within one drag.
    // thresholdReached: set true once the default child drawing has been applied for this drag.
    var hapticFired      = false
    var thresholdReached = false

    /**
     * When the flag is not set, the base class maps relative START/END flags to LEFT/RIGHT for the
     * layout direction.
     */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (skipAbsoluteDirection) {
            skipAbsoluteDirection = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        mView = viewHolder.itemView
        imageDrawable = AppCompatResources.getDrawable(context, R.drawable.mark_unread_icon)!!
        // ACTION_STATE_IDLE is 0, so no drag directions are enabled and only left and right swipes
        // are allowed.
        return makeMovementFlags(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only called for drags, which the movement flags disable.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Only handle conversation item rows
        if (viewHolder !is ConversationAdapter.ConversationViewHolder) return
        val mView = viewHolder.itemView

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // A new listener wrapping this callback and the current holder replaces the previous
            // one on every swipe-state frame.
            recyclerView.setOnTouchListener(SwipeTouchListener(this, viewHolder))
        }

        // Clamp translation to ±maxSwipeDp: only apply the default drawing while inside
        // the limit or while moving back towards it
        val liveTranslation = mView.translationX
        // Example at density 2, where the limit is 600px: with translation 610 and dX 620 against
        // lastDx 615 the default drawing is skipped and the row stays at 610; once dX falls to 605
        // it moves again.
        val withinRightLimit = liveTranslation < dpToPx(maxSwipeDp) || dX < lastDx
        if (withinRightLimit && (mView.translationX > dpToPx(-maxSwipeDp) || dX > lastDx)) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            lastDx = dX
            // Marks that this drag has moved the row, which the haptic check below requires.
            thresholdReached = true
        }

        currentViewHolder = viewHolder

        // --- Swipe right (dX > 0): mark read / mark unread ---
        if (mView.translationX > 0) {
            val currentJid = viewHolder.jid
            if (currentViewHolder != null) {
                val liveX    = mView.translationX
                val nowMs    = System.currentTimeMillis()
                // A frame gap of 500ms still counts as 17ms, so each step adds at most 17/180 ≈
                // 0.094 and full opacity takes about 11 frames.
                val dt       = (nowMs - markReadLastTime).toInt().coerceAtMost(17) // cap at 1 frame ~17ms
                markReadLastTime = nowMs

                if (liveX > dpToPx(0)) {
                    // Fade in over about 180ms
                    if (markReadProgress < 1f) {
                        markReadProgress += dt / 180f
                        if (markReadProgress > 1f) {
                            markReadProgress = 1f
                        } else {
                            mView.invalidate()
                        }
                    }
                } else if (liveX <= 0f) {
                    markReadProgress = 0f
                    // Back at rest: reset so the next drag can fire again
                    thresholdReached = false
                    hapticFired = false
                } else {
                    if (markReadProgress > 0f) {
                        markReadProgress -= dt / 180f
                        if (markReadProgress < 0.1f) {
                            markReadProgress = 0f
                        } else {
                            mView.invalidate()
                        }
                    }
                }

                // Fire haptic feedback once the first time the drag crosses 150dp
                if (thresholdReached && !hapticFired) {
                    // At density 3 the tap fires once the row reaches 450px; hapticFired then
                    // blocks repeats within the drag.
                    if (mView.translationX >= dpToPx(150)) {
                        mView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        hapticFired = true
                    }
                }

                // centerX holds the row's vertical midpoint in recycler coordinates, used to
                // centre the icon.
                val centerX  = mView.top + mView.measuredHeight / 2
                val screenY  = centerX.toFloat()
                val isUnread: Boolean
                // When RecipientResolver.isPlainJid accepts the jid the row is looked up as a
                // group; otherwise it is looked up as a contact, and an unknown jid counts as
                // read.
                if (RecipientResolver.isPlainJid(currentJid)) {
                    val group = groupRepository.findGroupByJid(currentJid)
                    isUnread = if (group == null) {
                        false
                    } else {
                        // Unread if any incoming group message is counted as unread, or if the
                        // group's own unread flag is set.
                        messageRepository.countUnreadGroupIncoming(group.getJid()) > 0 || group.getUnread()
                    }
                } else {
                    val contact = contactRepository.findContactByJid(currentJid)
                    if (contact == null) {
                        isUnread = false
                    } else {
                        val alias = contact.getJid()

                        // The successive where calls are combined, so a message counts only when
                        // it matches all four conditions: this contact, incoming, no read time and
                        // not a group event.
                        val queryBuilder = messageRepository.messageDao.queryBuilder()

                        queryBuilder.where(MessageDao.Properties.Related_jid.eq(alias))
                        queryBuilder.where(MessageDao.Properties.Outgoing.eq(false))
                        queryBuilder.where(MessageDao.Properties.Read_time.isNull())
                        queryBuilder.where(MessageDao.Properties.Group_event.eq(false))

                        // Messages take precedence; the contact's stored unread flag is only
                        // consulted when no matching message exists.
                        isUnread = if (queryBuilder.count() > 0) {
                            true
                        } else {
                            contact.getUnread()
                        }
                    }
                }

                // Show the icon for the opposite of the chat's current state:
                //   Not unread → mark_unread_icon
                //   Unread → mark_read_icon
                imageDrawable = if (isUnread) {
                    // Currently unread → use mark_read_icon
                    AppCompatResources.getDrawable(context, R.drawable.mark_read_icon)!!
                } else {
                    // Currently read → use mark_unread_icon
                    AppCompatResources.getDrawable(context, R.drawable.mark_unread_icon)!!
                }

                // The icon is a 24dp square from 28dp to 52dp off the left edge; at density 2 with
                // row top 100 and height 144 the bounds are 56,148 to 104,196.
                imageDrawable.setBounds(dpToPx(28), (screenY - dpToPx(12)).toInt(), dpToPx(52), (screenY + dpToPx(12)).toInt())
                val paint = Paint()
                paint.color = ContextCompat.getColor(context, R.color.accent)
                paint.style = Paint.Style.FILL
                // Fills the revealed strip from the left edge up to the row's current translation.
                c.drawRect(0f, mView.top.toFloat(), mView.translationX, (mView.top + mView.measuredHeight).toFloat(), paint)
                // Progress 0.5 gives alpha 127; alpha is restored to 255 after drawing so the
                // faded value does not stay on the drawable.
                imageDrawable.alpha = (markReadProgress * 255).toInt()
                imageDrawable.draw(c)
                imageDrawable.alpha = 255

            }

        } else if (mView.translationX < 0) {
            // --- Swipe left (dX < 0): burn icon on the right ---
            if (currentViewHolder != null) {
                val liveX = mView.translationX
                val nowMs = System.currentTimeMillis()
                val dt = (nowMs - burnLastTime).toInt().coerceAtMost(17) // cap at 1 frame ~17ms
                burnLastTime = nowMs

                if (liveX < dpToPx(0)) {
                    if (burnProgress < 1f) {
                        burnProgress += dt / 180f
                        if (burnProgress > 1f) {
                            burnProgress = 1f
                        } else {
                            mView.invalidate()
                        }
                    }
                } else if (liveX >= 0f) {
                    burnProgress = 0f
                    thresholdReached = false
                    hapticFired = false
                } else {
                    if (burnProgress > 0f) {
                        burnProgress -= dt / 180f
                        if (burnProgress < 0.1f) {
                            burnProgress = 0f
                        } else {
                            mView.invalidate()
                        }
                    }
                }

                // Fire haptic feedback once the first time the drag crosses 150dp
                if (thresholdReached && !hapticFired) {
                    if (mView.translationX <= dpToPx(-150)) {
                        mView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        hapticFired = true
                    }
                }

                val centerX = mView.top + mView.measuredHeight / 2
                val screenY = centerX.toFloat()

                // Burn background on the right
                imageDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_burn_toolbar)!!
                // Mirrors the right-swipe layout against the right edge: with right 1080 at
                // density 2 the icon spans 976 to 1024.
                val iconLeft  = mView.right - dpToPx(52)
                val iconRight = mView.right - dpToPx(28)
                imageDrawable.setBounds(iconLeft, (screenY - dpToPx(12)).toInt(), iconRight, (screenY + dpToPx(12)).toInt())
                val paint = Paint()
                paint.color = ContextCompat.getColor(context, R.color.negative)
                paint.style = Paint.Style.FILL
                // translationX is negative here, so with right 1080 and translation -300 the strip
                // runs from 780 to 1080.
                c.drawRect((mView.right + mView.translationX), mView.top.toFloat(), mView.right.toFloat(), (mView.top + mView.measuredHeight).toFloat(), paint)
                // Fades the burn icon in step with burnProgress, then returns the drawable to full
                // opacity.
                imageDrawable.alpha = (burnProgress * 255).toInt()
                imageDrawable.draw(c)
                imageDrawable.alpha = 255
            }
        }
    }

}
