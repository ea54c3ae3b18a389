package callevents

import android.os.Parcel
import android.os.Parcelable

/**
 * Asks to mute ([muted]) or unmute the call microphone. Parcelable, so notification actions can
 * carry it to EventBusReceiver.
 */
class MuteEvent(val muted: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (muted) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MuteEvent> {
            override fun createFromParcel(source: Parcel) = MuteEvent(source.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<MuteEvent>(size)
        }
    }
}
