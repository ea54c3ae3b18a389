/*
 * Layout function for Modifier.layout that measures content with a widened maximum width, then
 * reports the measured size and places the content at the origin.
 */
package app.zalberix

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Allows the content to be 32dp wider than the incoming max width
private object MeasureWithOffset : (MeasureScope, Measurable, Constraints) -> MeasureResult {
  public override fun invoke(
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints
  ): MeasureResult {
    // Only a bounded max width is raised; an unbounded one is passed through unchanged. For
    // example, maxWidth 300 px at density 2 becomes 364 px.
    val placeable: Placeable = measurable.measure(constraints.copy(maxWidth = if (constraints.
        hasBoundedWidth) constraints.maxWidth + with(scope) { 32.dp.roundToPx() }
        else constraints.maxWidth))
    return scope.layout(placeable.width, placeable.height) {
          placeable.place(0, 0)
        }
  }
}
