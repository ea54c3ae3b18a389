/*
 * RosterManager syncs the roster from the server on a one-shot background thread. It makes a
 * blocking request and returns early on 304 or any failure. It then parses the body into a
 * RosterBundle and stores the whoami profile fields in preferences and the account. Next it
 * refreshes contacts, replaces circles, applies guest invite states and writes service contacts,
 * in that order. It shares state with the rest of the app through the DAOs, the RosterCache lists
 * and the "roster_etag" preference. The new ETag is stored only after every step has run, and the
 * listener is called only on that full-success path.
 */
package roster

import android.accounts.AccountManager
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.RosterCache
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.GroupInvitee
import com.fenvotor.saltim.db.Invite
import com.fenvotor.saltim.db.InvitesDao
import com.fenvotor.saltim.db.RosterCircleDao
import app.account.AccountHelper
import app.backup.RestoreReader
import app.chat.JidHolder
import app.invite.InvitesPendingEvent
import collab.CollabInviteEvent
import app.invite.InvitesUpdatedEvent
import app.profile.AppConfig
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import app.events.RefreshAccountInfoEvent
import events.ContactsChangedEvent
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

/**
 * Manager to organize all roster
 * actions
 *
 */
object RosterManager {
    /**
     * Tag put in front of roster log messages so they can be filtered.
     */
    private const val FILTER = "[ROSTER]"
    private val gson = GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create()
    private val preferences = PrefsHelper()

    /**
     * Creates or updates the Invite row whose contact_point equals the guest jid; unique() expects
     * at most one such row.
     */
    private fun addToInviteTable(invite: GroupInvitee) {
        var existing = DatabaseManager.getInvitesDao().queryBuilder().where(InvitesDao.Properties.Contact_point.eq(invite.jid)).unique()
        if (existing == null) {
            val current = Invite()
            val contactPoint = invite.jid
            // The match is case-sensitive: a jid containing "mobile.no" gets invite_type 1, and
            // every other jid gets 0.
            if (contactPoint.contains("mobile.no", false)) {
                current.contact_point = invite.jid
                current.invite_type = 1
            } else {
                current.contact_point = invite.jid
                current.invite_type = 0
            }
            current.alias = if (invite.alias != null) invite.alias else contactPoint.replace("_at_", "@")
            val state = invite.state
            // Only the exact state "accepted" counts as verified; incoming is the opposite of the
            // inviter flag.
            current.verified = state == "accepted"
            current.incoming = !invite.inviter
            DatabaseManager.getInvitesDao().insertInTx(current)
        } else {
            existing!!.verified = invite.state == "accepted"
            existing!!.incoming = !invite.inviter
            var alias: String = existing!!.alias

            if (alias.contains("@" + AppConfig.getXmppHost(), false)) {
                alias = existing!!.alias
                existing!!.alias = alias.replace("@" + AppConfig.getXmppHost(), "")
            }
            DatabaseManager.getInvitesDao().update(existing)
        }
    }

    /**
     * Keeps exactly one PERSONAL_INVITES circle. It merges the members of every existing one,
     * deletes them from the database and cache, then saves a fresh circle with the guest jid
     * added.
     */
    private fun createOrUpdateGuestCircleAndContact(invite: GroupInvitee) {
        val existing = DatabaseManager.getRosterCircleDao().queryBuilder().where(RosterCircleDao.Properties.Name.eq("PERSONAL_INVITES")).list()
        val members = ArrayList<String>()
        if (existing != null && existing.isNotEmpty()) {
            for (circ in existing) {
                members.addAll(circ.members)
            }
            DatabaseManager.getRosterCircleDao().deleteInTx(existing)
            RosterCache.cachedCircles.removeAll { it.name == "PERSONAL_INVITES" }
        }
        val circle = Circle()
        circle.name = "PERSONAL_INVITES"
        circle.members = members
        val contact = SaltIMApplication.getInstance().contactRepository.loadOrCreateContact(invite.jid)
        contact.name = if (invite.alias != null) invite.alias else Regex("@").split(invite.jid).toTypedArray()[0].replace("_at_", "@")

        // Any cached contact with the same jid is replaced and the list is re-sorted, so the cache
        // holds one entry per jid in comparator order.
        RosterCache.cachedContacts.removeAll { it.jid == contact.jid }
        RosterCache.cachedContacts.add(contact)
        Collections.sort(RosterCache.cachedContacts, RosterCache.contactComparator)
        DatabaseManager.getContactDao().insertOrReplace(contact)

        circle.addMember(invite.jid)
        RosterCache.cachedCircles.add(circle)
        Collections.sort(RosterCache.cachedCircles, RosterCache.circleComparator)
        DatabaseManager.getRosterCircleDao().insert(circle)
    }

    /**
     * Make request to retrieve a roster bundle
     */
    @JvmStatic
    fun requestRoster(context: Context?, listener: ApiAsyncTaskListener<Boolean>?) {
        Timber.v("%s requestRoster: ROSTER-START", "[ROSTER]")
        // The context is registered with EventBus only if it is not already registered, which
        // avoids double registration on repeated calls.
        if (!EventBus.getDefault().isRegistered(context)) {
            EventBus.getDefault().register(context)
        }
        // Each call starts its own thread, so overlapping calls run in parallel; only
        // refreshContacts is serialised by its lock.
        val handlerThread = HandlerThread("roster-get")
        handlerThread.start()
        //Use the looper of the thread we created to handle tasks
        val handler = Handler(handlerThread.looper)
        //Post our task to handle a roster-get request
        handler.post {
            try {
                performRosterSync(context, listener)
            } finally {
                // quitSafely in finally ends the thread once the sync returns or throws, so no
                // looper thread is left running.
                handlerThread.quitSafely()
            }
        }
    }

    /**
     * Request and sync roster with the server
     */
    private fun performRosterSync(context: Context?, listener: ApiAsyncTaskListener<Boolean>?) {
        val jidResource = JidHolder.instance.jidResource
        // roster_etag is blanked while jidResource is unset, so the full roster (with whoami) comes
        // back; the whoami alias set below keeps the tag for the next sync.
        if (jidResource == null || jidResource.isEmpty()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
            prefs.edit().putString("roster_etag", "").apply()
        }

        // This is a blocking network call, which is why performRosterSync runs only on the handler
        // thread.
        val response  = ApiUtils.apiRequestRoster()

        try {
            val responseBody = response.body

            if (responseBody == null) {
                Timber.e("%s No responseBody returned when sync'ing roster", FILTER)
                return
            }

            // The body can be read only once, so it is kept as a string and reused for both the
            // Gson parse and the whoami lookup.
            val payload = responseBody.string()
            val isSuccessful = response.isSuccessful
            val responseCode = response.code
            var eTag: String? = null

            // Both 304 and failure responses return here without calling the listener or storing
            // an ETag.
            if (!isSuccessful || responseCode == 304) {
                if (responseCode != 304) {
                    Timber.e("$FILTER Failed to request roster: ${response.message} $responseCode")
                    return
                }
                //304 - no change in roster
                Timber.v("%s No roster changes to sync", FILTER)
                return
            } else {
                // A missing ETag does not stop the sync; nothing is stored, so the next request
                // carries no new tag.
                eTag = response.headers["ETag"]
                if (eTag == null) {
                    Timber.d("%s No eTag found on roster server response. Continuing with roster update",
                        FILTER
                    )
                }
            }

            // A parse error ends the sync before any database change, leaving the stored roster
            // and ETag unchanged.
            val rosterBundle = try {
                parseRosterResponse(payload).also {
                    Timber.v("$FILTER Parsed roster bundle: $it")
                }
            } catch (e: Exception) {
                Timber.e("$FILTER Failed to parse roster-get response:  ${e.message}")
                return
            }

            // Ensure contacts have a populated name property
            // If they don't then just put their JID instead
            for (contact in rosterBundle.contacts) {
                // A contact with a null or empty name gets its jid as its name, so later code can
                // read name as non-empty.
                if (contact.name == null || contact.name.isEmpty()) {
                    contact.name = contact.jid
                }
            }

            // Simply update server user details in our shared prefs (if any)
            try {
                // The payload is parsed a second time as raw JSON because RosterBundle has no
                // whoami field.
                val jsonObject = JSONObject(payload)
                if (jsonObject.has("whoami")) {
                    val whoami = jsonObject.getJSONObject("whoami")

                    val userAlias = whoami.optString("alias", "")
                    val identityHandleJid: String = whoami.optString("jid")

                    PrefsHelper.putString2("identity_handle", identityHandleJid)

                    // An empty alias falls back to JidHolder.getDisplayName(). Setting jidResource
                    // stops later syncs from blanking the ETag.
                    val displayName = if (userAlias.isEmpty()) JidHolder.getDisplayName() else userAlias

                    JidHolder.instance.jidResource = displayName

                    val avatarUrl = whoami.optString("image")

                    whoami.optString("image")

                    Timber.i("Setting avatar url to: $avatarUrl")
                    PrefsHelper.putString2("my_avatar", avatarUrl)

                    // The jids are stored comma-joined, e.g. ["a@h","b@h"] becomes "a@h,b@h". More
                    // than one jid sets the extra-devices flag, which nothing here resets.
                    val jids = whoami.optJSONArray("jids")
                    if (jids != null && jids.length() > 0) {
                        val aliases = ArrayList<String>()

                        val len = jids.length()
                        for (i in 0 until len) {
                            aliases.add(jids.getString(i))
                        }

                        //Save as CSV and parse later.
                        val tmp = TextUtils.join(",", aliases)
                        PrefsHelper.putString2("mpop_jids", tmp)

                        if (aliases.size > 1) {
                            PrefsHelper.putBoolean2("mpop_had_additional_devices", true)
                        }
                    }

                    //Notify listeners
                    AccountManager.get(context).setUserData(AccountHelper.findAccount(context), "alias", displayName)
                    EventBus.getDefault().post(RefreshAccountInfoEvent())
                }
            } catch (e: JSONException) {
                // Only JSON errors are caught here, so a malformed whoami block does not stop the
                // roster update that follows.
                Timber.e(e)
            }

            //  Proceed with updating the roster
            refreshContacts(rosterBundle)
            // Circles are replaced before guests are applied because updateRosterCircles deletes
            // all circles, which would wipe the PERSONAL_INVITES circle built for accepted guests.
            updateRosterCircles(rosterBundle)
            updateGuestInvites(rosterBundle)
            parseServices(rosterBundle.services)
            // Set the eTag AFTER processing all contact updates
            if (eTag != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                prefs.edit().putString("roster_etag", eTag).apply()
            }

            // Signal complete to callers
            listener?.onComplete(true)

            Timber.v("%s requestRoster: ROSTER-END", FILTER)

            EventBus.getDefault().post(ContactsChangedEvent())
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    /**
     * When a backup is restored, we set the favourite flag
     * for each contact, but this should irrelevant of new
     * contact data, so pick up pending flagged contacts
     * and set them as favourite before refreshing contacts.
     */
    private fun updateFavouritesFromBackup(contactList: List<Contact>?) {
        // Marks contacts whose jid is in the restored pending list as favourite. It runs before
        // the contact writes in refreshContacts, so the flag is saved with them.
        val pendingFavs = RestoreReader.pendingItems
        if (pendingFavs == null || pendingFavs.isEmpty()) {
            return
        }
        if (contactList == null || contactList.isEmpty()) {
            return
        }
        for (favJid in pendingFavs) {
            for (contact in contactList) {
                if (contact.jid == favJid) {
                    Timber.i("Restoring favourite from backup for: $favJid")
                    contact.favourite = true
                }
            }
        }
        // The pending list is cleared even for jids that matched no contact, so unmatched
        // favourites are not retried.
        RestoreReader.pendingItems.clear()
    }

    /**
     * Process roster get response json and produce typed bundle
     */
    fun parseRosterResponse(rawResponse: String?): RosterBundle {
        // Gson maps only the @Expose fields of RosterBundle and its nested types.
        return gson.fromJson(rawResponse, RosterBundle::class.java)
    }

    /**
     * Parse roster services from api
     */
    fun parseServices(services: List<Service>?) {
        // A null or empty list leaves stored service contacts untouched.
        if (services == null || services.isEmpty()) {
            Timber.d("%s No services to parse", FILTER)
            return
        }
        for (service in services) {
            val existing =
                SaltIMApplication.getInstance().contactRepository.findContactByJid(service.jid)
            // Any existing contact with the service jid is deleted first. The stored row is
            // rebuilt from jid, alias and the service flag only, so earlier local fields such as
            // favourite are not kept.
            existing?.delete()

            val contact = Contact()
            contact.jid = service.jid
            contact.name = service.alias
            contact.service = true
            DatabaseManager.getContactDao().insertOrReplace(contact)
            Timber.d("$FILTER Added service contact: $contact")
        }
    }

    /**
     * Responsible for bulk updating contact list from a parsed roster bundle
     */
    fun refreshContacts(rosterBundle: RosterBundle) {
        // The object lock serialises concurrent roster refreshes, so two syncs cannot interleave
        // their loads and writes.
        synchronized(this) {
            val contactsFromServer: List<Contact> = rosterBundle.contacts
            val existingContacts = DatabaseManager.getContactDao().loadAll()

            val itemsToUpdate = ArrayList<Contact>()
            val itemsToInsert = ArrayList<Contact>()

            //Update existing contacts
            for (contact: Contact in contactsFromServer) {
                // Matching uses Contact.equals. Only name, image, jids and core_capabilities come
                // from the server; other local fields of the stored row are kept.
                if (existingContacts.contains(contact)) {
                    val existing = existingContacts[existingContacts.indexOf(contact)]

                    existing.name = contact.name
                    existing.image = contact.image
                    existing.jids = contact.jids
                    existing.core_capabilities = contact.core_capabilities
                    itemsToUpdate.add(existing)

                } else {
                    //Insert new contact into array
                    itemsToInsert.add(contact)
                }
            }

            //Loop through existing contacts and hide any that aren't detected in the new set.
            for (orphanedContact in existingContacts) {
                // Every stored contact is re-saved with hidden set to whether the server list
                // contains it. Rows absent from this bundle's contacts, including service contacts
                // written by parseServices, are hidden rather than deleted.
                val matchesServerContact = contactsFromServer.contains(orphanedContact)
                orphanedContact.hidden = !matchesServerContact
                itemsToUpdate.add(orphanedContact)
            }

            updateFavouritesFromBackup(itemsToInsert + itemsToUpdate)

            // Updates are written before inserts, and only insert failures are caught. An
            // exception from updateInTx leaves the method and the sync.
            if (!itemsToUpdate.isEmpty()) {
                DatabaseManager.getContactDao().updateInTx(itemsToUpdate)
            }

            //Insert new contact bulk
            if (!itemsToInsert.isEmpty()) {
                try {
                    Timber.i("Received " + itemsToInsert.size + " new contacts")
                    DatabaseManager.getContactDao().insertOrReplaceInTx(itemsToInsert)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            // The cache is rebuilt from every stored row, hidden ones included, so it matches the
            // database after the writes.
            RosterCache.setContacts(ArrayList(DatabaseManager.getContactDao().loadAll()))
        }
    }

    /**
     * Updates invites, circles and contacts from the guests
     * of the roster bundle according to their state
     */
    fun updateGuestInvites(rosterBundle: RosterBundle) {
        // Guests with any state other than the four handled below are ignored.
        for (invite in rosterBundle.guests) {

            when (invite.state) {
                "revoked" -> {
                    // find and delete contact

                    val contact = SaltIMApplication.getInstance().contactRepository.findContactByJid(invite.jid)

                    // A revoked guest loses only its contact; its Invite row is not removed here.
                    if (contact != null) SaltIMApplication.getInstance().contactRepository.deleteContact(contact)
                }
                "pending" -> {
                    // Only invites we received, not ones we sent, raise a pending event and the invitation's
                    // notification.
                    if (!invite.inviter) {
                        EventBus.getDefault().post(InvitesPendingEvent(invite.jid))
                        EventBus.getDefault().post(CollabInviteEvent())
                    }
                    // The invite row is created or refreshed for pending guests in both
                    // directions, not just incoming ones.
                    addToInviteTable(invite)
                }
                "accepted" -> {
                    val accepted = DatabaseManager.getInvitesDao().queryBuilder().where(InvitesDao.Properties.Contact_point.eq(invite.jid)).unique()
                    if (accepted != null) {
                        // The stored alias is copied onto the guest so
                        // createOrUpdateGuestCircleAndContact names the contact with the local
                        // alias.
                        val existingInvites: Invite  = DatabaseManager.getInvitesDao().queryBuilder().where(InvitesDao.Properties.Contact_point.eq(invite.jid)).unique()
                        invite.alias = existingInvites!!.alias
                        existingInvites!!.verified = true
                        Invite.update(existingInvites)
                    }
                    // The guest circle and contact are rebuilt even when no Invite row exists for
                    // the jid.
                    createOrUpdateGuestCircleAndContact(invite)
                    EventBus.getDefault().post(InvitesUpdatedEvent())
                }
                "rejected" -> {
                    Invite.remove(invite.jid)
                    EventBus.getDefault().post(InvitesUpdatedEvent())
                }
            }
        }
    }

    /**
     * Clears roster circle db and inserts json circle list in bulk
     */
    fun updateRosterCircles(rosterBundle: RosterBundle) {
        // Circles are fully replaced each sync: all rows are deleted, then the server list is
        // inserted.
        DatabaseManager.getRosterCircleDao().deleteAll()

        // The HashSet drops circles that are equal under Circle.equals and hashCode. The cache
        // list then follows set iteration order.
        val rosterCircles = HashSet<Circle>()

        for (circle in rosterBundle.circles) {
            // Only members, name and server_id are copied into the new Circle; other fields of the
            // parsed circle are dropped.
            val rosterCircle = Circle()
            rosterCircle.members = circle.members
            rosterCircle.name = circle.name
            rosterCircle.server_id = circle.server_id
            rosterCircles.add(rosterCircle)
        }

        RosterCache.setCircles(ArrayList(rosterCircles))

        DatabaseManager.getRosterCircleDao().insertOrReplaceInTx(rosterCircles)
    }

}
