/*
 * Stores one member of a group as a greenDAO entity keyed by id. It is tied to its group both by
 * row id and by group jid. Nickname and image are serialized under the JSON names name and image.
 * getGroup and the delete, refresh and update calls need a DaoSession injected through
 * __setDaoSession first, or they throw DaoException. Equality and hashing use jid plus group jid,
 * so two objects for the same person in the same group are equal whatever their ids.
 */
package com.fenvotor.saltim.db;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import org.greenrobot.greendao.DaoException;

import java.util.Objects;

import app.chat.JidHolder;
import model.Identifiable;
import fenvotor.com.saltim.R;
import org.greenrobot.greendao.query.QueryBuilder;

public final class GroupMember implements Identifiable<Long> {
  private Long id;

  /**
   * Row id of the owning group; getGroup loads the group by this value, and setGroup keeps it in
   * step with the cached group.
   */
  private long group_id;

  private String group_jid;

  @Expose
  private String jid;

  /**
   * Carried in JSON as name; getDisplayName prefers it over the jid.
   */
  @JsonProperty("name")
  @Expose
  @SerializedName("name")
  private String nickname;

  private Boolean hasLeft;

  @Expose
  private Boolean admin;

  @JsonProperty("image")
  @Expose
  @SerializedName("image")
  private String image;

  /**
   * Cached to-one target, valid only while group__resolvedKey equals group_id.
   */
  private Group2 group;

  public String getImage() {
    return image;
  }

  public Boolean getHasLeft() {
    return hasLeft;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setHasLeft(Boolean hasLeft) {
    this.hasLeft = hasLeft;
  }


  /**
   * Used to resolve relations
   */
  private transient DaoSession daoSession;

  /**
   * Used for active entity operations.
   */
  private transient GroupMemberDao myDao;

  /**
   * Key the cached group was loaded for; null means nothing is cached yet, so the next getGroup
   * hits the database.
   */
  private transient Long group__resolvedKey;

  public GroupMember(Long id, long group_id, String group_jid, String jid, String nickname,
                     Boolean hasLeft, Boolean admin, String image) {
    this.id = id;
    this.group_id = group_id;
    this.group_jid = group_jid;
    this.jid = jid;
    this.nickname = nickname;
    this.hasLeft = hasLeft;
    this.admin = admin;
    this.image = image;
  }

  public GroupMember() {
  }

  /**
   * Defaults hasLeft and admin to false so getAdminVisibility can unbox admin without a null
   * check.
   */
  public GroupMember(Long id) {
    this.id = id;
    this.hasLeft = false;
    this.admin = false;
  }

  /**
   * Picks a stable colour per member from the resource array by id modulo its length; with id 7
   * and five colours it returns colors[2]. id must be non-null, or unboxing throws.
   */
  public int getColor(Context context) {
    int[] colors = context.getResources().getIntArray(R.array.incoming_msg_name);

    return colors[(int) (id % colors.length)];
  }

  @Override
  public Long getId() {
    return id;
  }

  public long getGroup_id() {
    return group_id;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setAdmin(Boolean admin) {
    this.admin = admin;
  }

  public Boolean getAdmin() {
    return admin;
  }

  /**
   * Unboxes admin, so a member built by the no-arg constructor with admin never set throws here.
   */
  public int getAdminVisibility() {
    return admin ? View.VISIBLE : View.GONE;
  }

  public String getDisplayName() {
    String displayName;
    if (nickname != null) {
      displayName = nickname;
    } else {
      displayName = jid;
    }
    return displayName.replace("_at_", "@")
        .replace("@xmpp.vendor.example", "")
        .replace("@xmpp.partner.example", "");
  }

  /**
   * To-one relationship, resolved on first access.
   */
  public Group2 getGroup() {
    // Comparing against the resolved key means a changed group_id triggers a fresh load instead of
    // returning a stale group.
    long __key = this.group_id;
    if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
      final DaoSession daoSession = this.daoSession;
      if (daoSession == null) {
        throw new DaoException("Entity is detached from DAO context");
      }
      GroupDao targetDao = daoSession.getGroupDao();
      Group2 groupNew = targetDao.load(__key);
      // Group and key are published together under the lock so another thread never sees one
      // without the other.
      synchronized (this) {
        group = groupNew;
        group__resolvedKey = __key;
      }
    }
    return group;
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
   * Entity must attached to an entity context.
   */
  public void delete() {
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.delete(this);
  }

  /**
   * Compares against the current user's full jid; a null jid is never the current user.
   */
  public boolean isMe() {
    return jid != null && jid.equals(JidHolder.getFullJid());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GroupMember)) {
      return false;
    }
    GroupMember other = (GroupMember) o;
    // id and group_id are ignored, so an unsaved copy equals the stored row for the same jid and
    // group.
    return Objects.equals(jid, other.jid) && Objects.equals(group_jid, other.group_jid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jid, group_jid);
  }

  /**
   * Sets the to-one relationship together with its foreign key.
   */
  public void setGroup(Group2 group) {
    if (group == null) {
      throw new DaoException("To-one property 'group_id' has not-null constraint; cannot set to-one to null");
    }
    synchronized (this) {
      this.group = group;
      // group.getId() is unboxed into the primitive column, so the group must already have an id.
      group_id = group.getId();
      group__resolvedKey = group_id;
    }
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
   * Entity must attached to an entity context.
   */
  public void refresh() {
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.refresh(this);
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
   * Entity must attached to an entity context.
   */
  public void update() {
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.update(this);
  }

  /**
   * called by internal mechanisms, do not call yourself.
   */
  public void __setDaoSession(DaoSession daoSession) {
    this.daoSession = daoSession;
    // Passing null detaches the entity; every later DAO call on it then throws DaoException.
    myDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
  }

  /**
   * Returns the single member with this group jid and jid, or null when either argument is null or
   * no row matches; greenDAO's unique() throws if more than one row matches.
   */
  public static GroupMember findMemberBy(String group_jid, String jid) {
    if(group_jid == null || jid == null) {
      return null;
    }

    QueryBuilder queryBuilder = DatabaseManager.getGroupMemberDao().queryBuilder();
    // adds both conditions to the query's where clause
    queryBuilder.where(GroupMemberDao.Properties.Group_jid.eq(group_jid),
        GroupMemberDao.Properties.Jid.eq(jid));

    // single result of the query
    return (GroupMember) queryBuilder.unique();
  }

  public String getJid() {
    return jid;
  }

  public void setJid(String jid) {
    this.jid = jid;
  }

  public String getGroup_jid() {
    return group_jid;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setGroup_id(long group_id) {
    this.group_id = group_id;
  }

  public void setGroup_jid(String group_jid) {
    this.group_jid = group_jid;
  }

  @Override
  public String toString() {
    return "GroupMember{" +
        "id=" + id +
        ", group_id=" + group_id +
        ", group_jid='" + group_jid + '\'' +
        ", jid='" + jid + '\'' +
        ", nickname='" + nickname + '\'' +
        ", hasLeft=" + hasLeft +
        ", admin=" + admin +
        ", group=" + group +
        ", daoSession=" + daoSession +
        ", myDao=" + myDao +
        ", group__resolvedKey=" + group__resolvedKey +
        '}';
  }
}
