/*
 * Inflates the call action button layout with no parent, wraps its root in IconTextBinding, and
 * sets a label and the selected state. After executePendingBindings it checks that the binding's
 * label view is the layout's text view, and that this view shows the label and is marked selected.
 */
package app.databinding

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IconTextBindingTest {
    @Test
    fun callActionButtonShowsItsLabelAndSelectedState() {
        val root = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.view_call_action_button, null)
        val binding = IconTextBinding(root, null)

        // 17 is the label's variable id in this binding
        assertTrue(binding.setVariable(17, "Mute"))
        binding.setSelected(true)
        // The view is only read after this call, which applies the values set above to the views
        // straight away.
        binding.executePendingBindings()

        val label = root.findViewById<TextView>(R.id.action_button_text)
        // assertSame checks identity, so labelView must be the very view found by id in the
        // inflated layout.
        assertSame(label, binding.labelView)
        assertEquals("Mute", label.text.toString())
        assertTrue(label.isSelected)
    }
}
