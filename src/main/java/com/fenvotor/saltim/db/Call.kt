/*
 * A greenDAO entity for one call-log row: persisted columns are plain nullable vars filled by
 * either constructor, and a session attached through __setDaoSession enables delete, refresh and
 * update on that row. The other methods turn the missed and incoming flags, the date and the
 * millisecond duration into an icon, a type code and display text. Most of them unwrap those
 * fields with !!, so they need a fully populated row.
 */
package com.fenvotor.saltim.db

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import app.chat2.ChatHelpers
import com.fenvotor.saltim.SaltIMApplication
import model.Identifiable
import kotlin.jvm.Transient
import org.greenrobot.greendao.DaoException
import fenvotor.com.saltim.R
import java.util.Date

class Call() : Identifiable<Long> {
    /**
     * Cached contact set by setContact; in this class it is only read by toString.
     */
    private var contact: Contact? = null

    /**
     * Marked transient so Java serialization skips the session and DAO; both stay null until
     * __setDaoSession is called.
     */
    @Transient
    private var daoSession: DaoSession? = null

    @Transient
    private var myDao: CallDao? = null
    
    override var id: Long? = null
    var call_id: String? = null
    var date: Date? = null
    var incoming: Boolean? = null
    var missed: Boolean? = null
    var duration: Long? = null
    var conference: Boolean? = null
    var hasBeenViewed: Boolean? = null
    /**
     * Non-null with a default of 0, unlike the other columns, so a Call built with the no-arg or
     * id-only constructor carries contact_id 0.
     */
    var contact_id: Long = 0
    var contact_jid: String? = null

    constructor(id: Long?, call_id: String?, date: Date?, incoming: Boolean?, missed: Boolean?,
                duration: Long?, conference: Boolean?, hasBeenViewed: Boolean?, contact_id: Long, contact_jid: String?) : this() {
        this.id = id
        this.call_id = call_id
        this.date = date
        this.incoming = incoming
        this.missed = missed
        this.duration = duration
        this.conference = conference
        this.hasBeenViewed = hasBeenViewed
        this.contact_id = contact_id
        this.contact_jid = contact_jid
    }

    constructor(id: Long?) : this() {
        this.id = id
    }

    /**
     * Binds this entity to a session, or unbinds it when given null; myDao follows the session, so
     * after null, delete, refresh and update throw DaoException.
     */
    fun __setDaoSession(daoSession: DaoSession?) {
        this.daoSession = daoSession
        myDao = daoSession?.callDao
    }

    /** Convenient call for [AbstractDao.delete].  */
    fun delete() {
        myDao?.delete(this) ?: throw DaoException("Entity is detached from DAO context")
    }

    /**
     * Equality uses call_id alone and ignores id and every other field; this call's call_id must
     * be non-null and o must be a Call.
     */
    override fun equals(o: Any?): Boolean {
        return call_id!! == (o as Call).call_id
    }

    /**
     * Hashes call_id only, matching equals; a null call_id hashes to 0.
     */
    override fun hashCode(): Int {
        return call_id?.hashCode() ?: 0
    }

    /**
     * context is used only for the missed icon, so it may be null for incoming and outgoing calls,
     * which use the application context; missed must be non-null, and incoming too when the call
     * is not missed.
     */
    fun getCallTypeDrawable(context: Context?): Drawable? {
        if (missed!!) {
            return AppCompatResources.getDrawable(context!!, R.drawable.ic_call_missed)
        }
        return if (incoming!!) {
            AppCompatResources.getDrawable(SaltIMApplication.getInstance().applicationContext, R.drawable.ic_call_incoming)
        } else {
            AppCompatResources.getDrawable(SaltIMApplication.getInstance().applicationContext, R.drawable.ic_call_outgoing)
        }
    }

    fun getDateAndTime(): String {
        return ChatHelpers.formatTimestamp(date!!.time)
    }

    /**
     * duration is read as milliseconds. Example: 3725000 gives 3725 s, so seconds = 5, minutes =
     * 62 % 60 = 2 and hours = 1, which prints "1h 2m 5s"; a zero or negative duration prints
     * "00:00".
     */
    fun getPrettyDuration(): String {
        var totalSeconds = duration

        if (totalSeconds!! <= 0) {
            return "00:00"
        }
        val sb = StringBuilder()
        var seconds = (totalSeconds.toInt() / 1000 % 60)
        val minutes = (totalSeconds.toInt() / (1000 * 60) % 60)
        val hours = (totalSeconds.toInt() / (1000 * 60 * 60) % 24)

        if (hours > 0) {
            sb.append(hours).append("h ")
        }

        if (minutes > 0) {
            sb.append(minutes).append("m ")
        }

        if (seconds > 0) {
            sb.append(seconds).append("s")
        }

        return sb.toString()
    }

    // 0: missed, 1: incoming, 2: outgoing
    fun getType(): Int {
        // missed is checked first, so a missed incoming call still returns 0; incoming is only
        // read, and must be non-null, when missed is false.
        if (missed!!) {
            return 0
        }
        if (incoming!!) {
            return 1
        }
        return 2
    }

    /** Convenient call for [AbstractDao.refresh].  */
    fun refresh() {
        myDao?.refresh(this) ?: throw DaoException("Entity is detached from DAO context")
    }

    /**
     * c must be non-null; its jid is copied into contact_jid before the object is cached, and
     * contact_id is left as it was.
     */
    fun setContact(c: Contact?) {
        contact_jid = c!!.jid
        contact = c

    }

    /**
     * Besides the columns, this includes the cached contact, daoSession and myDao, so the output
     * also shows whether the entity is attached.
     */
    override fun toString(): String {
        return "Call{" +
                "id=" + id +
                ", call_id='" + call_id + '\''.toString() +
                ", date=" + date +
                ", incoming=" + incoming +
                ", missed=" + missed +
                ", duration=" + duration +
                ", conference=" + conference +
                ", hasBeenViewed=" + hasBeenViewed +
                ", contact_id=" + contact_id +
                ", contact_jid='" + contact_jid + '\''.toString() +
                ", contact=" + contact +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}'.toString()
    }

    /** Convenient call for [AbstractDao.update].  */
    fun update() {
        myDao?.update(this) ?: throw DaoException("Entity is detached from DAO context")
    }
}
