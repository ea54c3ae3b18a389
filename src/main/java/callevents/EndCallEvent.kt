package callevents

import android.os.Parcel
import android.os.Parcelable

/**
 * Asks CallManager to end the peer-to-peer call. Parcelable, so notification actions can carry it
 * to EventBusReceiver.
 */
class EndCallEvent : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EndCallEvent> {
            override fun createFromParcel(source: Parcel) = EndCallEvent()

            override fun newArray(size: Int) = arrayOfNulls<EndCallEvent>(size)
        }
    }
}
