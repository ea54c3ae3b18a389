/*
 * A one-argument function that ignores its input and returns null; the companion holds one shared
 * instance typed to accept MPopDevice.
 */
package app.hilt

import com.fenvotor.saltim.data.model.mpop.MPopDevice
import kotlin.jvm.internal.Lambda

internal class NullReturnLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    public override fun invoke(simpleDevice: Any?): Any? {
        return null
    }

    companion object {
        public val NullReturnLambda: Function1<MPopDevice?, Any?> = NullReturnLambda()
    }
}
