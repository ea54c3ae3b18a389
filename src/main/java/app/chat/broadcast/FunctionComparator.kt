/*
 * Wraps a two-argument function as a java.util.Comparator that returns its result.
 */
package app.chat.broadcast

import java.util.Comparator

class FunctionComparator(private val function: Function2<Any?,Any?,Int>) : Comparator<Any?> {
    override fun compare(x0: Any?, x1: Any?): Int = function.invoke(x0, x1)
}
