package app.calls

import app.chat.JidHolder
import app.messaging.MpopService
import app.mute.MuteService
import app.resources.ResourceService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.datasource.RemoteDataSource
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.ContactDao
import com.fenvotor.saltim.db.DatabaseManager
import timber.log.Timber

class ContactRepository(
    private val remoteDataSource: RemoteDataSource,
    serviceLocator: MuteService,
    private val groupMemberRepository: GroupMemberRepository,
    resourceService: ResourceService,
    private val mpopService: MpopService,
    private val rosterCircleServiceDao: RosterCircleRepository
) {
    val contactDao: ContactDao = DatabaseManager.getContactDao()

    fun deleteContact(contact: Contact) {
        val jid = contact.jid
        // The contact is taken out of every circle for its jid before its row is deleted.
        for (circle in rosterCircleServiceDao.getCirclesForJid(jid)) {
            circle.removeMember(contact.jid)
        }
        contactDao.delete(contact)
    }
    fun getVisibleContacts(): List<Contact> {
        return contactDao.queryBuilder()
            .where(
                ContactDao.Properties.Jid.notEq(
                    SaltIMApplication.AppHelper.getXmppJid()
                )
            )
            .where(
                ContactDao.Properties.Hidden.eq(false)
            )
            .orderAsc(ContactDao.Properties.Name)
            .list()
    }

    /**
     * Each recipient expands to all jids of its contact. An unmatched recipient pulls in every
     * visible contact whose jids contain it. MPOP jids are always added, bar this device's own,
     * which is no recipient. The LinkedHashSet keeps first-seen order and drops duplicates.
     */
    fun expandRecipients(recipients: Set<String>): LinkedHashSet<String> {
        val listToSupply = LinkedHashSet<String>()

        // Visible contacts are loaded once here rather than once per recipient.
        val cachedContacts = getVisibleContacts()

        for (recipient in recipients) {
            val contact = findContactByJid(recipient)
            if (contact != null) {
                listToSupply.addAll(contact.jids)
            } else {
                for (knownContact in cachedContacts) { // Iterate through all known contacts...
                    // Look in each contact's list of jids (associated jids/all jids)
                    if (knownContact.jids.contains(recipient)) {
                        listToSupply.addAll(knownContact.jids)
                    }
                }
            }
        }

        listToSupply.addAll(mpopService.getMpopJids() - JidHolder.getMyJid())

        return listToSupply
    }

    /**
     * Returns null when no contact matches; both outcomes are logged.
     */
    fun getDisplayName(jid: String): String? {
        val contact = findContactByJid(jid)
        if (contact == null) {
            Timber.i("[MESSAGE-DB] failed to find contact for jid: $jid")
        } else {
            Timber.i("[MESSAGE-DB] found contact for jid: $jid contact: $contact")
        }
        return contact?.friendlyName
    }

    fun getFavouriteContacts(): List<Contact> {
        return contactDao.queryBuilder()
            .where(
                ContactDao.Properties.Jid.notEq(
                    SaltIMApplication.AppHelper.getXmppJid()
                )
            )
            .where(
                ContactDao.Properties.Favourite.eq(true)
            )
            .where(
                ContactDao.Properties.Hidden.eq(false)
            ).orderAsc(ContactDao.Properties.Name)
            .list()
    }

    fun getFriendlyName(jid: String): String? {
        val contact = findContactByJid(jid)
        return contact?.getFriendlyName()
    }

    fun getMemberNames(groupJid: String?): ArrayList<String> {
        // The HashSet merges members with the same name, and the returned order is not stable.
        val memberNames = HashSet<String>()

        for (member in groupMemberRepository.getGroupMembers(groupJid)) {
            // A null hasLeft counts as still in the group.
            if (member.hasLeft != null && member.hasLeft) {
                // Don't show members that have left, they are no longer part of the group
                continue
            }
            var name = getDisplayName(member.jid)
            if (name == null) {
                // Could not find a contact with this jid, use the cached nickname for the member
                // which is obtained from the presence packet
                name = member.nickname
            }
            // Throws NullPointerException when neither a contact name nor a nickname exists.
            memberNames.add(name!!)
        }

        // Convert set to list now that duplicates have been removed
        return ArrayList(memberNames)
    }

    fun getNonFavouriteContacts(): List<Contact> {
        return contactDao.queryBuilder()
            .where(
                ContactDao.Properties.Jid.notEq(
                    SaltIMApplication.AppHelper.getXmppJid()
                )
            )
            .where(
                ContactDao.Properties.Favourite.eq(false)
            )
            .where(
                ContactDao.Properties.Hidden.eq(false)
            ).orderAsc(ContactDao.Properties.Name)
            .list()
    }

    /**
     * Tries to find an existing contact.
     * Queries the visible contacts if no contact matches the jid directly
     * (only in MPOP mode)
     */
    fun findContactByJid(jid: String?): Contact? {
        // A null jid returns null in both modes. In MPOP mode the first visible contact whose jids
        // contain the jid is used as a fallback. Otherwise the first matching row is returned.
        var contact: Contact?

        if (mpopService.isMPopEnabled()) {
            if (jid == null) return null

            val contacts = contactDao.queryBuilder()
                .where(
                    ContactDao.Properties.Jid.eq(jid)
                ).limit(1).unique()

            contact = contacts

            if (contact == null) {
                val visibleContacts: List<Contact> = getVisibleContacts()

                for (visibleContact in visibleContacts) {
                    if (visibleContact.jids != null && visibleContact.jids.contains(jid)) {
                        contact = visibleContact
                        break
                    }
                }
            }
        } else {
            if (jid == null) return null

            val contactJid = contactDao.queryBuilder().where(
                ContactDao.Properties.Jid.eq(jid)
            ).list()

            contact = if (contactJid.size > 0) contactJid[0] else null
        }

        return contact
    }

    /**
     * Looks up the contact for the jid provided, or creates a contact with the jid if
     * none could be found.
     *
     * @return The contact loaded or created.
     */
    fun loadOrCreateContact(jid: String): Contact {
        // The own jid is only logged; lookup and creation still go ahead.
        if (jid == SaltIMApplication.AppHelper.getXmppJid()) {
            Timber.e("Received loadOrCreateContact for my own jid")
        }

        var contact = findContactByJid(jid)
        if (contact == null) {
            // A new contact is saved with only its jid set.
            contact = Contact()
            contact.jid = jid
            // Save it in the db
            contactDao.insertOrReplace(contact)
        }
        return contact
    }

    fun getContact(jid: String?): Contact? = findContactByJid(jid)

    /** Every stored contact, hidden ones and our own included. */
    fun getAllContacts(): List<Contact> = contactDao.loadAll()
}
