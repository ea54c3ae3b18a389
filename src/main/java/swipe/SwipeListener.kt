/*
 * Receives the adapter position of a row swiped far enough to count.
 */
package swipe

interface SwipeListener {
    fun onSwiped(position: Int)
}
