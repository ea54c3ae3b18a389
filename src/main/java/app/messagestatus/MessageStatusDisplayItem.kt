package app.messagestatus

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import java.util.Date

/**
 * Holds the details shown for a message's delivery status
 */
data class MessageStatusDisplayItem (
        val isIncoming: Boolean,
        val contact: Contact?,
        val group: Group2?,
        val groupMembers: List<GroupMember>,
        val sentTime: Date?,
        val deliveredTime: Date?,
        val readTime: Date?,
        val createdTime: Date?,
        val jid: String
)
