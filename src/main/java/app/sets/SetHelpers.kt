@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sets

import com.google.gson.internal.ObjectConstructor
import kotlin.collections.builders.SetBuilder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import java.util.Collections
import java.util.LinkedHashSet

object SetHelpers : ObjectConstructor<Any>
{
    /**
     * Emits the value to the collector, then aborts the collection.
     */
    suspend fun <T>emitToCollector(collector: FlowCollector<T>, value: T): Nothing {
        collector.emit(value)
        // Throwing with this collector as owner lets the matching catch tell this abort apart from
        // other cancellations, so collection ends right after the single emitted value.
        throw AbortFlowException(collector)
    }

    // Freezes the builder; an empty builder yields the shared empty set.
    fun <E> build(builder: SetBuilder<E>): Set<E> = builder.build()

    fun <T> singletonSetOf(element: T): Set<T> = Collections.singleton(element)

    /**
     * An empty vararg returns emptySet(). Otherwise duplicates are dropped and first-seen order is
     * kept.
     */
    fun <T> setOfElements(vararg elements: T): Set<T> =
        if (elements.size > 0) elements.toSet() else emptySet()

    /**
     * Each call returns a new, empty, insertion-ordered mutable set.
     */
    override fun construct(): Any = LinkedHashSet<Any?>()
}
