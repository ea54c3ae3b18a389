/*
 * Fold step that yields true once any element is a MultiCastEvent.
 */
package app.loop

import coroutine.Element

internal object DoneFilter : Function2<Boolean, Element, Boolean> {
  override fun invoke(hasElement: Boolean, element: Element): Boolean =
      hasElement || element is MultiCastEvent
}
