package events

import android.os.Parcel
import android.os.Parcelable

/**
 * The user declined the incoming conference call. Parcelable, so notification actions can carry it
 * to EventBusReceiver.
 */
class ConferenceDeclineEvent : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConferenceDeclineEvent> {
            override fun createFromParcel(source: Parcel) = ConferenceDeclineEvent()

            override fun newArray(size: Int) = arrayOfNulls<ConferenceDeclineEvent>(size)
        }
    }
}
