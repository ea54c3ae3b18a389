package events

import android.os.Parcel
import android.os.Parcelable

/**
 * Asks ConferenceManager to end (terminate) the conference call. Parcelable, so notification
 * actions can carry it to EventBusReceiver.
 */
class ConferenceEvent : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConferenceEvent> {
            override fun createFromParcel(source: Parcel) = ConferenceEvent()

            override fun newArray(size: Int) = arrayOfNulls<ConferenceEvent>(size)
        }
    }
}
