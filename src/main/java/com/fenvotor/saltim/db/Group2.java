/*
 * Holds one chat group as a greenDAO entity with JSON mappings for Jackson and Gson, plus lists of
 * its members and messages that are loaded on first access. The relation getters and the delete,
 * refresh, update and markRead calls depend on __setDaoSession having attached a DaoSession;
 * without one they throw DaoException. The static helpers build the select list of a grouped
 * message query, where several columns are reduced by SQL aggregates, and add the group host to a
 * bare group name. equals and hashCode use the jid alone, not the database id.
 */
package com.fenvotor.saltim.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.profile.AppConfig;
import model.Identifiable;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

/**
 * getId() meets Identifiable with the local row id, not with the jid.
 */
public class Group2 implements Identifiable<Long> {
    public static final String TAG = "Group";

    public static Object[] EMPTY = new Object[0];

    /**
     * Returns an open SELECT list over every column of the message DAO's table, in that DAO's
     * column order, with four columns swapped for aggregates. id becomes MIN(id), and the sent,
     * delivered and read times keep their value only when no row in the group lacks one. The
     * caller must append the FROM part and a grouping for these aggregates to apply.
     */
    public static StringBuilder getSelectBuilder() {
        // column name -> aggregate expression replacing it in the select list
        HashMap<String, String> extraColumns = new HashMap<>();
        extraColumns.put(MessageDao.Properties.Id.columnName, min(MessageDao.Properties.Id.columnName));
        extraColumns.put(MessageDao.Properties.Sent_time.columnName, ifNoNulls(MessageDao.Properties.Sent_time.columnName));
        extraColumns.put(MessageDao.Properties.Delivered_time.columnName, ifNoNulls(MessageDao.Properties.Delivered_time.columnName));
        extraColumns.put(MessageDao.Properties.Read_time.columnName, ifNoNulls(MessageDao.Properties.Read_time.columnName));

        AbstractDao<?, ?> dao = DatabaseManager.getMessageDao();
        StringBuilder builder = new StringBuilder("SELECT ");
        String[] allColumns = dao.getAllColumns();
        // Commas go between columns only: for columns a, b and c the loop writes a,b,c with no
        // trailing comma.
        for (int i = 0, allColumnsLength = allColumns.length; i < allColumnsLength; i++) {
            String column = allColumns[i];
            String replacement;
            // Columns with no entry in extraColumns are written unchanged.
            if ((replacement = extraColumns.get(column)) != null) {
                column = replacement;
            }
            builder.append(column);
            if (i < allColumnsLength - 1)
                builder.append(',');
        }
        return builder;
    }

    /**
     * Counts the rows in the group whose field is non-null: the CASE maps null to 0 and anything
     * else to 1, and SUM adds them up.
     */
    private static String countNonNulls(String field) {
        return "SUM(CASE WHEN " + field + " IS NULL THEN 0 ELSE 1 END)";
    }

    /**
     * Keeps field only when every row has it. For a group of three rows with two non-null read
     * times, COUNT(*) is 3 and the sum is 2, so the result is NULL; with all three set, both are 3
     * and the column value is returned.
     */
    private static String ifNoNulls(String field) {
        return "CASE WHEN COUNT(*) = " + countNonNulls(field) + " THEN " + field + " ELSE NULL END";
    }

    private static String min(String field) {
        return "MIN(" + field + ")";
    }

    /**
     * Appends '@' and the configured group host unless the string already contains that host
     * anywhere, so a bare name such as team gains the suffix, while a full jid passes through
     * unchanged; null is returned as null.
     */
    public static String getJid(String jidString) {
        if (jidString != null && !jidString.contains(AppConfig.getGroupHost())) {
            jidString = jidString + "@" + AppConfig.getGroupHost();
        }
        return jidString;
    }

    @JsonIgnore
    private Long id;

    /**
     * Written as "id" by both JSON libraries, so the external id is the jid while the local id
     * stays out of JSON.
     */
    @JsonProperty("id") @Expose @SerializedName("id")
    protected String jid;

    @Expose
    private String name;

    private boolean muted;

    @Expose
    protected Date created_at;

    private Date updated_at;

    private String creatorJid;

    private String creatorAlias;

    private Boolean disbanded;

    private boolean removed;

    @Expose
    protected Boolean admin;

    protected boolean broadcast;

    protected boolean has_forward_permission;

    private long message_ttl;

    /**
     * Null until getMessages() loads it; resetMessages() sets it back to null so the next read
     * queries again.
     */
    private List<Message2> messages;

    /*
     * Members of the group.
     * @see com.fenvotor.saltim.db.GroupMember.
     */
    @Expose
    protected List<GroupMember> members;

    private String severity_levels;

    @JsonProperty("image") @Expose @SerializedName("image")
    private String image;

    private boolean unread;

    /**
     * Wrapper flags such as this stay null under the no-arg constructor; Group2(Long) sets them to
     * false.
     */
    private Boolean joined;

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public boolean getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getCreatorAlias() {
        return creatorAlias;
    }

    public void setCreatorAlias(String creatorAlias) {
        this.creatorAlias = creatorAlias;
    }

    public String getCreatorJid() {
        return creatorJid;
    }

    public void setCreatorJid(String creatorJid) {
        this.creatorJid = creatorJid;
    }

    public Boolean getDisbanded() {
        return disbanded;
    }

    public void setDisbanded(Boolean disbanded) {
        this.disbanded = disbanded;
    }

    public boolean getHas_forward_permission() {
        return has_forward_permission;
    }

    public void setHas_forward_permission(boolean has_forward_permission) {
        this.has_forward_permission = has_forward_permission;
    }

    public String getImage() {
        return image;
    }

    public boolean isDefaultImage() {
        String image = getImage();
        return image == null || image.isEmpty();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Boolean getJoined() {
        return joined;
    }

    public void setJoined(Boolean joined) {
        this.joined = joined;
    }

    /** Resolved to-many relationship. Resolved on first access. */
    public List<GroupMember> getMembers() {
        // The query runs outside the lock, so two threads may both query, but only the first
        // result is stored and both then return that stored list.
        if (members == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupMemberDao targetDao = daoSession.getGroupMemberDao();
            // Members are selected by this group's local id, not by its jid.
            List<GroupMember> membersNew = targetDao._queryGroup_Members(id);
            synchronized (this) {
                if(members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    public long getMessage_ttl() {
        return message_ttl;
    }

    public void setMessage_ttl(long message_ttl) {
        this.message_ttl = message_ttl;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Message2> getMessages() {
        if (messages == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<Message2> messagesNew = targetDao._queryGroup_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public String getSeverity_levels() {
        return severity_levels;
    }

    /**
     *
     * @return the stored severity levels, or ALERT, ANNOUNCEMENT and WARNING if none are stored
     */
    public String[] getSeverity_levelsAsArray() {
        // Only null selects the three defaults: a stored "ALERT,WARNING" gives two entries, while
        // a stored empty string gives a single empty entry.
        return severity_levels != null ? severity_levels.split(",") : new String[] {
                "ALERT",
                "ANNOUNCEMENT",
                "WARNING"
        };
    }

    public void setSeverity_levels(String severity_levels) {
        this.severity_levels = severity_levels;
    }

    /**
     * Upper-cases each entry and joins them with commas, so {"alert", "Warning"} is stored as
     * ALERT,WARNING; an empty array stores the empty string, and a null array or entry throws
     * NullPointerException.
     */
    public void setSeverity_levels(String[] severity_levels) {
        StringBuilder sl = new StringBuilder();
        for (int i = 0; i < severity_levels.length; ++i) {
            sl.append(severity_levels[i].toUpperCase());
            if (i != severity_levels.length - 1)
                sl.append(",");
        }
        this.severity_levels = sl.toString();
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * The flag changes before update() runs, so on a detached entity the in-memory value is
     * already false when DaoException is thrown.
     */
    public void markRead() {
        this.unread = false;
        update();
    }

    public boolean getUnread() {
        return this.unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /** Used to resolve relations */
    transient private DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupDao myDao;

    public Group2() {
    }

    /**
     * Unlike the no-arg constructor, sets the wrapper flags admin, disbanded and joined to false,
     * so their getters do not return null.
     */
    public Group2(Long id) {
        this.id = id;
        admin = false;
        broadcast = false;
        has_forward_permission = false;
        disbanded = false;
        joined = false;
        muted = false;
    }

    /**
     * Sets every stored field; the relation lists and session references stay null until the
     * entity is attached and the lists are read.
     */
    public Group2(Long id, String jid, String name, boolean muted, Date created_at, Date updated_at,
            Boolean joined, String creatorJid, String creatorAlias, Boolean disbanded, boolean removed,
            Boolean admin, boolean broadcast, boolean has_forward_permission, long message_ttl,
            String severity_levels, boolean unread, String image) {
        this.id = id;
        this.jid = jid;
        this.name = name;
        this.muted = muted;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.joined = joined;
        this.creatorJid = creatorJid;
        this.creatorAlias = creatorAlias;
        this.disbanded = disbanded;
        this.removed = removed;
        this.admin = admin;
        this.broadcast = broadcast;
        this.has_forward_permission = has_forward_permission;
        this.message_ttl = message_ttl;
        this.severity_levels = severity_levels;
        this.unread = unread;
        this.image = image;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Attaches this entity to a DAO session, or detaches it when given null.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // Sets both references together. Passing null detaches the entity, after which the
        // relation getters and delete, refresh and update throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMembers() {
        members = null;
    }

    /**
     * Reads messages and members straight from their fields, so lists not yet loaded show as null
     * and no query runs.
     */
    @Override public String toString() {
        return "Group{" +
                "id=" + id +
                ", jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", muted=" + muted +
                ", created_at=" + created_at +
                ", updated_at=" + updated_at +
                ", joined=" + joined +
                ", creatorJid='" + creatorJid + '\'' +
                ", creatorAlias='" + creatorAlias + '\'' +
                ", disbanded=" + disbanded +
                ", removed=" + removed +
                ", admin=" + admin +
                ", broadcast=" + broadcast +
                ", has_forward_permission=" + has_forward_permission +
                ", message_ttl=" + message_ttl +
                ", messages=" + messages +
                ", members=" + members +
                ", severity_levels=" + severity_levels +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}';
    }

    /**
     * Two groups with the same jid are equal even when their local ids differ, which matches
     * hashCode below.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Group2 && ((Group2) o).getJid().equals(getJid());
    }

    @Override public int hashCode() {
        return getJid().hashCode();
    }
}
