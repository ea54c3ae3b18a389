package app.mpop2

import com.fenvotor.saltim.data.model.mpop.MPopDevice
import java.util.Comparator

// Orders the device matching this device's id before all others.
class DeviceIdComparator(
    val repository: MPopRepository,
) : Comparator<MPopDevice> {
    override fun compare(o1: MPopDevice, o2: MPopDevice): Int {
        // Arguments are swapped: if only o1 matches, compareValues(false, true) is negative, so o1
        // sorts first; two non-matching devices compare equal.
        return compareValues(o2.id == repository.deviceService.deviceId, o1.id == repository.deviceService.deviceId)
    }
}
