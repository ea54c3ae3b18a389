package callbacks

import app.favourites.ui.NoOpLambda

/** The content type of an item when the list gives none: [NoOpLambda], null for every item. */
internal object DefaultContentType {
    val INSTANCE: (Any?) -> Any? get() = NoOpLambda
}
