/*
 * Holds one call's id, room URL, participants, start time, host flag and optional initiator, and
 * writes them to an Android Parcel. writeToParcel and Creator.createFromParcel must use the same
 * field order, because a Parcel stores values only by position.
 */
package com.fenvotor.saltim.calls.model

import android.os.Parcel
import android.os.Parcelable
import com.fenvotor.saltim.db.Contact

data class CallInfo(
    val callId: String,
    val roomUrl: String,
    val participants: List<String>,
    val startTime: Long,
    val isHost: Boolean,
    val initiatorContact: Contact?
) : Parcelable {
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(callId)
        out.writeString(roomUrl)
        out.writeStringList(participants)
        out.writeLong(startTime)
        // Stored as an int, 1 or 0; reading treats any nonzero value as true.
        out.writeInt(if (isHost) 1 else 0)
        out.writeParcelable(initiatorContact, flags)
    }

    class Creator : Parcelable.Creator<CallInfo> {
        override fun createFromParcel(parcel: Parcel): CallInfo {
            // The non-null assertions throw if a string or the list comes back null.
            return CallInfo(
                callId = parcel.readString()!!,
                roomUrl = parcel.readString()!!,
                participants = parcel.createStringArrayList()!!,
                startTime = parcel.readLong(),
                isHost = parcel.readInt() != 0,
                initiatorContact = parcel.readParcelable(CallInfo::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<CallInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CallInfo> = Creator()
    }
}
