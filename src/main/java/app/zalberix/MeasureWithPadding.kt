/*
 * Layout function for Modifier.layout, used by the fragment's text button content, that measures
 * content with the incoming constraints unchanged.
 */
package app.zalberix

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Places the content 16dp to the right without changing the reported size
internal object MeasureWithPadding : (MeasureScope, Measurable, Constraints) -> MeasureResult {
  public override fun invoke(
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints
  ): MeasureResult {
    val placeable: Placeable = measurable.measure(constraints)
    return scope.layout(placeable.width, placeable.height) {
          // The offset is converted at the current density, so at density 3 it is 48 px, and the
          // content may draw that far past its reported right edge.
          placeable.place(with(scope) { 16.dp.roundToPx() }, 0)
        }
  }
}
