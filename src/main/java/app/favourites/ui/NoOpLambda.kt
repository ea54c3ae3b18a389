package app.favourites.ui

/** Returns null for every item. */
internal object NoOpLambda : (Any?) -> Any? {
    /**
     * Any argument, including null, gives null, and nothing is stored.
     */
    override fun invoke(p1: Any?): Any? = null
}
