package events

import android.os.Parcel
import android.os.Parcelable

/**
 * Sets the conference microphone: [enabled] true means the microphone is on. Parcelable, so
 * notification actions can carry it to EventBusReceiver.
 */
class ConferenceMuteEvent(val enabled: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConferenceMuteEvent> {
            override fun createFromParcel(source: Parcel) = ConferenceMuteEvent(source.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<ConferenceMuteEvent>(size)
        }
    }
}
