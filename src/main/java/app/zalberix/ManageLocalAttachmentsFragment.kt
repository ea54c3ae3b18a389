package app.zalberix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel
import java.util.Locale

class ManageLocalAttachmentsFragment : Fragment() {

    /**
     * The view model is scoped to this fragment, so the actions reach it through the fragment.
     */
    val viewModel: ManageLocalAttachmentsFragmentViewModel by viewModels()

    // Content of a text button: the upper-cased label, shifted right by MeasureWithPadding
    private fun textButtonContent(textRes: Int, colorRes: Int): @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(textRes).uppercase(Locale.ROOT),
            modifier = Modifier.layout(MeasureWithPadding),
            color = colorResource(colorRes)
        )
    }
}
