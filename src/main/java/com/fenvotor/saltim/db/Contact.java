/*
 * Represents one chat contact as a greenDAO entity that can also be passed through a Parcel and
 * mapped to and from JSON. Static lookups find a contact by address. Without the mpop_enabled
 * preference only an exact match on the stored jid is tried; with it, each visible contact's extra
 * jids list is also searched. getSenderName builds on these lookups and on group members to label
 * a message sender. Instance methods that write back (markRead, update, delete, refresh) need a
 * DAO attached through __setDaoSession first. Equality and hashing both rest on the jid, so it
 * must be non-null.
 */
package com.fenvotor.saltim.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenvotor.saltim.PrefsHelper;
import com.fenvotor.saltim.SaltIMApplication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

import model.Identifiable;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import fenvotor.com.saltim.R;
import app.chat.JidFormatter;

/**
 * An XMPP contact.
 */
public final class Contact implements Identifiable<Long>, Parcelable {

    private static PrefsHelper preferences = new PrefsHelper();

    /**
     * Rebuilds a Contact by reading values in exactly the order writeToParcel writes them. image,
     * jids, capabilities, hidden and unread are not carried, so they come back as null or false.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            Contact contact = new Contact();

            contact.setId(source.readLong());
            contact.setJid(source.readString());
            contact.setName(source.readString());
            contact.setPresence(source.readInt());
            // Booleans travel as ints: 1 means true and any other value false.
            contact.setService(source.readInt() == 1 ? true : false);
            contact.setFavourite(source.readInt() == 1 ? true : false);
            contact.setMuteChat(source.readInt() == 1 ? true : false);

            return contact;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Mapped to the JSON key core_capabilities by both Jackson and Gson. It may be null, in which
     * case getCore_capabilities substitutes a placeholder list.
     */
    @JsonProperty("core_capabilities")
    @SerializedName(value = "core_capabilities")
    @Expose
    private List<String> core_capabilities;

    @Expose
    private Long id;
    /**
     * Held as name but read and written in JSON under the key alias. getName returns
     * getFriendlyName, not this field directly.
     */
    @JsonProperty("alias")
    @SerializedName(value = "alias")
    @Expose
    private String name;
    @JsonProperty("image")
    @SerializedName(value = "image")
    @Expose
    private String image;

    @Expose
    private String jid;
    /**
     * Further addresses for the same contact. loadByJidMPop searches these when no row's jid
     * matches exactly, and getJids falls back to jid when this is null.
     */
    @Expose
    private List<String> jids;
    /**
     * Null is read as 0 by getPresence, and only 1 counts as available in isAvailable.
     */
    private Integer presence;
    private boolean service;
    private boolean favourite;
    private boolean muteChat;
    private boolean hidden;
    private boolean unread;

    /**
     * transient so Java and Gson serialization skip the session and its DAO; both are set together
     * by __setDaoSession.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactDao myDao;

    public Contact(List<String> core_capabilities, Long id, String jid, List<String> jids,
            String name, String image, Integer presence, boolean service, boolean favourite,
            boolean muteChat, boolean hidden, boolean unread) {
        this.core_capabilities = core_capabilities;
        this.id = id;
        this.jid = jid;
        this.jids = jids;
        this.name = name;
        this.image = image;
        this.presence = presence;
        this.service = service;
        this.favourite = favourite;
        this.muteChat = muteChat;
        this.hidden = hidden;
        this.unread = unread;
    }

    public Contact() {
    }

    public Contact(Long id) {
        this.id = id;
    }

    /**
     * Chooses a display name for a message sender. With no group, or when the sender is not found
     * among the group's members, it falls back to the contact's friendly name. If no contact
     * matches either, it uses the localized unknown string.
     */
    public static String getSenderName(Context context, Group2 group, String senderJid) {
        if (group == null) {
            return tryToFindNameFromContact(context, senderJid);
        }
        else {
            GroupMember groupMember = GroupMember.findMemberBy(group.jid, senderJid);
            if (groupMember != null) {
                return groupMember.getNickname();
            }
        }
        return tryToFindNameFromContact(context, senderJid);
    }

    private static String tryToFindNameFromContact(Context context, String senderJid) {
        Contact contact = loadByJID(senderJid);
        if (contact != null) {
            return contact.getFriendlyName();
        }
        else {
            return context.getString(R.string.unknown);
        }
    }

    /**
     * When the mpop_enabled preference is true (it defaults to true), the lookup goes to
     * loadByJidMPop. Otherwise only an exact jid match is tried, and the first of possibly several
     * rows is returned. A null jid yields null on both paths.
     */
    public static Contact loadByJID(String jid) {
        if (PrefsHelper.getBoolean("mpop_enabled", Boolean.TRUE)) {
            return loadByJidMPop(jid);
        }

        if (jid == null) {
            return null;
        }
        QueryBuilder<Contact> queryBuilder = DatabaseManager.getContactDao().queryBuilder();
        queryBuilder.where(ContactDao.Properties.Jid.eq(jid));
        List<Contact> list = queryBuilder.list();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public static Contact loadByJidMPop(String jid) {
        if (jid == null) {
            return null;
        }
        QueryBuilder<Contact> queryBuilder = DatabaseManager.getContactDao().queryBuilder();
        queryBuilder.where(ContactDao.Properties.Jid.eq(jid));
        // limit(1) keeps unique() from failing when more than one row shares the jid.
        Contact contact = queryBuilder.limit(1).unique();
        if (contact == null) {
            // Fallback scan: for a contact with jid a@x and jids [a@x, b@x], loading b@x finds no
            // row by jid and is matched here. The match is case-sensitive on the raw list. Hidden
            // contacts and the getXmppJid address are not scanned because getAllContacts excludes
            // them.
            List<Contact> contacts = getAllContacts();
            for (Contact contactDatum : contacts) {
                if (contactDatum != null && contactDatum.jids != null) {
                    if (contactDatum.jids.contains(jid)) {
                        return contactDatum;
                    }
                }
            }
        }
        return contact;
    }

    /**
     * Returns every non-hidden contact except the one whose jid equals the app's getXmppJid value,
     * sorted by name ascending.
     */
    public static List<Contact> getAllContacts() {
        QueryBuilder<Contact> queryBuilder = DatabaseManager.getContactDao().queryBuilder();
        queryBuilder.where(ContactDao.Properties.Jid.notEq(SaltIMApplication.AppHelper.getXmppJid()));
        queryBuilder.where(ContactDao.Properties.Hidden.eq(false));
        queryBuilder.orderAsc(ContactDao.Properties.Name);
        return queryBuilder.list();
    }

    public boolean isAvailable() {
        return getPresence() == 1;
    }

    /**
     * Never returns null. When no capabilities are stored it returns a fresh list holding only an
     * empty string, so the has...Capability checks below give false instead of throwing.
     */
    public List<String> getCore_capabilities() {
        List<String> capabilities = new ArrayList<String>();
        capabilities.add("");
        return core_capabilities != null ? core_capabilities : capabilities;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) { this.id = id; }

    public String getJid() {
        return jid;
    }

    /**
     * Returns a new lowercased copy of jids, or of the single jid when jids is null; jid must then
     * be non-null. Locale.ROOT avoids locale-specific case rules, and the stored list is left
     * unchanged.
     */
    public List<String> getJids() {
        List<String> jidList = new ArrayList<>();
        if (jids != null) {
            for (String jidEntry : jids) {
                jidList.add(jidEntry.toLowerCase(Locale.ROOT));
            }
        }
        else {
            jidList.add(jid.toLowerCase(Locale.ROOT));
        }
        return jidList;
    }

    public void setJids(List<String> jids){
        this.jids = jids;
    }

    public void setJid(String jid){
        this.jid = jid;
    }

    public String getName() {
        return getFriendlyName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPresence() {
        return presence != null ? presence : 0;
    }

    public void setPresence(Integer presence) {
        this.presence = presence;
    }

    public boolean getService() { return service; }

    public void setService(boolean isService) {
        this.service = isService;
    }

    public boolean getFavourite() { return favourite; }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setFavourite(boolean isFavourite) {
        this.favourite = isFavourite;
    }

    public boolean getMuteChat() { return muteChat; }

    public void setMuteChat(boolean isMuteChat) {
        this.muteChat = isMuteChat;
    }

    public boolean getHidden() { return hidden; }

    public void setHidden(boolean isHidden) {
        this.hidden = isHidden;
    }

    public void setCore_capabilities(List<String> core_capabilities) {
        this.core_capabilities = core_capabilities;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Falls back to a display form of the jid, built by JidFormatter, when no name is set.
     */
    public String getFriendlyName() {
        return name == null ? JidFormatter.toDisplayName(getJid()) : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match CREATOR.createFromParcel. id is unboxed here, so it must be
        // non-null.
        dest.writeLong(id);
        dest.writeString(jid);
        dest.writeString(name);
        // getPresence turns a null presence into 0, so a contact with no presence comes back from
        // the parcel with 0 rather than null.
        dest.writeInt(getPresence());
        dest.writeInt(service ? 1 : 0);
        dest.writeInt(favourite ? 1 : 0);
        dest.writeInt(muteChat ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Contact{" +
                "id=" + id +
                ", jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", presence=" + presence +
                ", service=" + service +
                ", favourite=" + favourite +
                ", muteChat=" + muteChat +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Two contacts are equal when their jids match exactly, case-sensitively. Both equals and
        // hashCode require a non-null jid on this contact, and equals also requires one on the
        // other.
        return obj instanceof Contact ? ((Contact)obj).getJid().equals(getJid()) : false;
    }

    @Override
    public int hashCode() {
        return getJid().hashCode();
    }

    /**
     * The flag is cleared in memory before update(). So when the entity is detached, the object
     * still reads as read even though update throws DaoException and nothing is stored.
     */
    public void markRead() {
        this.unread = false;
        update();
    }

    public Boolean hasCallsCapability() {
        // Returns a boxed Boolean. Like the other checks, it looks for the exact capability string
        // in getCore_capabilities.
        return getCore_capabilities().contains("calls");
    }

    public boolean hasConferenceCallsCapability() {
        return getCore_capabilities().contains("conference_calls");
    }

    public Boolean hasMessagesCapability() {
        return getCore_capabilities().contains("messages");
    }

    /** Attaches this entity to a DAO session. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
