package callbacks

import app.favourites.ui.ItemKeySelector

/** The content type of a lazy list's item at an index: the favourites list's [ItemKeySelector]. */
internal typealias ItemContentType = ItemKeySelector
