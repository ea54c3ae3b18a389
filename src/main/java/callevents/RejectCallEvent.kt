package callevents

import android.os.Parcel
import android.os.Parcelable

/**
 * Asks CallManager to reject the incoming call. Parcelable, so notification actions can carry it to
 * EventBusReceiver.
 */
class RejectCallEvent : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RejectCallEvent> {
            override fun createFromParcel(source: Parcel) = RejectCallEvent()

            override fun newArray(size: Int) = arrayOfNulls<RejectCallEvent>(size)
        }
    }
}
