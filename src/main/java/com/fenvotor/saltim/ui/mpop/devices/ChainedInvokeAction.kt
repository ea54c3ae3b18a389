package com.fenvotor.saltim.ui.mpop.devices

import kotlin.jvm.internal.Lambda

/** Runs two callbacks one after the other. */
class ChainedInvokeAction(val first: Function0<Unit>, val second: Function0<Unit>) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * first always finishes before second starts; if first throws, second never runs.
     */
    override fun invoke() {
        first.invoke()
        second.invoke()
    }

}
