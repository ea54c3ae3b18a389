package app.favourites.ui

/**
 * Maps an item index to the value [keySelector] gives for the item at that index.
 */
internal class ItemKeySelector(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = keySelector(items[index])
}
