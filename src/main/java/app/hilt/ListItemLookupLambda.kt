/*
 * Looks up the device at a given list position and returns what the stored NullReturnLambda yields
 * for it, which is null.
 */
package app.hilt

import com.fenvotor.saltim.data.model.mpop.MPopDevice
import kotlin.jvm.internal.Lambda

internal class ListItemLookupLambda constructor(
    devicesToSimpleDevices: NullReturnLambda,
    devices: List<MPopDevice>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    private val `$devicesToSimpleDevices`: Function1<MPopDevice?, Any?>
    private val `$devices`: List<MPopDevice>

    init {
        `$devicesToSimpleDevices` = devicesToSimpleDevices
        `$devices` = devices
    }

    public override fun invoke(i: Any?): Any? {
        // A non-Number argument or an out-of-range index throws before that call.
        return `$devicesToSimpleDevices`.invoke(`$devices`.get((i as Number).toInt()))
    }
}
