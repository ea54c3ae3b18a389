/*
 * Wraps a one-argument function as a java.util.function.Predicate that returns its result.
 */
package app.chat.broadcast

import java.util.function.Predicate

class FunctionPredicate(private val function: Function1<Any?,Boolean>) : Predicate<Any?> {
    override fun test(x0: Any?): Boolean = function.invoke(x0)
}
