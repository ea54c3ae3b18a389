package com.fenvotor.saltim.db;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import fenvotor.com.saltim.R;

/**
 * A roster circle: a named list of member jids, as the roster sync receives it (server_id is the
 * server's id of the circle). Stored through RosterCircleDao, members as one text column.
 */
public final class Circle {

    /** Name of the circle that holds the contacts added through personal invites. */
    public static final String PERSONAL_INVITES = "PERSONAL_INVITES";

    private Long id;

    @Expose
    private String server_id;

    @Expose
    private String name;

    @Expose
    private List<String> members;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RosterCircleDao myDao;

    public Circle(Long id, String server_id, String name, List<String> members) {
        this.id = id;
        this.server_id = server_id;
        this.name = name;
        this.members = members;
    }

    public Circle() {
    }

    /**
     * The personal invites circle shows its localized name, any other circle its own name.
     */
    public String getDisplayName(Context context) {
        if (PERSONAL_INVITES.equals(name)) {
            return context.getString(R.string.personal_invites_circle_name);
        }
        return name;
    }

    /** Adds the jid in memory only; the caller stores the circle. */
    public void addMember(String jid) {
        if (members == null) {
            members = new ArrayList<>();
        }
        if (!members.contains(jid)) {
            members.add(jid);
        }
    }

    /**
     * Takes the jid out of the circle. A circle loaded from the database is written back at once.
     */
    public void removeMember(String jid) {
        if (members != null && members.remove(jid) && myDao != null) {
            myDao.update(this);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRosterCircleDao() : null;
    }

    /** Circles with the same server id, name and members are the same circle; the row id is ignored. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Circle)) return false;
        Circle other = (Circle) o;
        return Objects.equals(server_id, other.server_id) && Objects.equals(name, other.name)
                && Objects.equals(members, other.members);
    }

    @Override
    public int hashCode() {
        return Objects.hash(server_id, name, members);
    }
}
