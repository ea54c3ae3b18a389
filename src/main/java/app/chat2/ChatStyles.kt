/*
 * Chat display styling: picking a colour for a group message's sender name, and mapping the
 * text-size preference to dimension values. pickAvatarColor derives a number from the group,
 * member and contact repositories, falls back to random values, and reduces the number modulo the
 * colours loaded into avatarColors. Both scale getters read the same preference key and choose
 * among matching dimension resources.
 */
package app.chat2

import android.content.Context
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R
import java.util.Random

object ChatStyles {

    /**
     * Read once, when ChatStyles is first touched, through the application context, so the
     * application instance must exist by then.
     */
    val avatarColors: IntArray = ChatTextUtils.appContext.resources.getIntArray(R.array.incoming_msg_name)

    val helper = PrefsHelper()

    object ChatTextUtils {

        // Looked up again on every access rather than stored.
        val appContext: Context get()  = SaltIMApplication.AppHelper.getInstance().applicationContext

        // Example: a sender who is a group member but not in contacts, in a group of 4 members,
        // gives 4 + 1 = 5; with 8 colours that selects index 5.
        fun pickAvatarColor(currentmessage: Message2): Int {
            // nextInt(101) yields 0 to 100 inclusive; this value is kept when the group is unknown
            // or has no members.
            var avatarNumber: Long = Random().nextInt(101).toLong()
            val groupDetails = SaltIMApplication.AppHelper.getInstance().groupRepository.findGroupByJid(currentmessage.group_jid)
            if (null != groupDetails) {
                val groupTeam =
                    SaltIMApplication.AppHelper.getInstance().groupMemberRepository.getGroupMembers(groupDetails.jid)
                if (groupTeam.isNotEmpty()) {
                    //Get details of individual
                    val uniqueID: String? = currentmessage.handle ?: currentmessage.related_jid
                    val memberDetails =
                        SaltIMApplication.AppHelper.getInstance().groupMemberRepository.findMemberByJid(uniqueID)
                    val creatorDetails: String? = groupDetails.creatorJid
                    // Sender is not a member but the group has a creator jid: use the creator's
                    // contact id, or a fresh random number if the creator is not a contact.
                    if (memberDetails == null && !creatorDetails.isNullOrEmpty()) { //Sender is not a member: use the creator
                        val groupsAdmin = SaltIMApplication.AppHelper.getInstance().contactRepository.findContactByJid(creatorDetails)
                        avatarNumber = if (null != groupsAdmin) {
                            groupsAdmin.id!! //pick their pf color number
                        } else { //Random value between 0 and 100
                            Random().nextInt(101).toLong()
                        }
                    } else {
                        //If member exists in the group and is a contact, use their member id,
                        //otherwise the member count plus one
                        avatarNumber =
                            if (SaltIMApplication.AppHelper.getInstance().contactRepository.findContactByJid(currentmessage.related_jid) != null &&
                                memberDetails != null) {
                                memberDetails.id!!.toLong()
                            } else {
                                (SaltIMApplication.AppHelper.getInstance().groupMemberRepository.getGroupMembers(groupDetails.jid).size + 1).toLong()
                            }
                    }
                }
            }
            // Modulo keeps the index inside the array: number 103 with 10 colours gives index 3.
            return avatarColors[(avatarNumber % avatarColors.size).toInt()]
        }

        // Maps stored values -1, 0, 1 and 2 to the small, normal, large and extra-large
        // dimensions; a missing or unknown value falls back to normal. getDimension returns pixels
        // for the current display.
        fun getTextChatScale(): Float {
            return when (PrefsHelper.getSecureString("pref_text_chat_scale", "0")) {
                "0"  -> appContext.resources.getDimension(R.dimen.conv_text_size_normal)
                "1"  -> appContext.resources.getDimension(R.dimen.conv_text_size_large)
                "2"  -> appContext.resources.getDimension(R.dimen.conv_text_size_x_large)
                "-1" -> appContext.resources.getDimension(R.dimen.conv_text_size_small)
                else -> appContext.resources.getDimension(R.dimen.conv_text_size_normal)
            }
        }

        // Same preference and mapping as getTextChatScale, applied to a second set of dimensions.
        fun getTwelveStandardScale(): Float {
            return when (PrefsHelper.getSecureString("pref_text_chat_scale", "0")) {
                "0"  -> appContext.resources.getDimension(R.dimen.conv_twelve_standard_size_normal)
                "1"  -> appContext.resources.getDimension(R.dimen.conv_twelve_standard_size_large)
                "2"  -> appContext.resources.getDimension(R.dimen.conv_twelve_standard_size_x_large)
                "-1" -> appContext.resources.getDimension(R.dimen.conv_twelve_standard_size_small)
                else -> appContext.resources.getDimension(R.dimen.conv_twelve_standard_size_normal)
            }
        }

    }

}
