package events

import com.fenvotor.saltim.db.Contact

/** New [contacts] are invited to the active conference. */
class ConferenceMembersEvent(val contacts: List<Contact>)
