package app.dialogs2

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class RecomposeLambda(
    private val param: Int,
    private val changed: Int,
    private val content: () -> Unit
) : (Composer, Int) -> Unit {
    /**
     * The force argument is ignored. Bit 1 is always set in the changed flags passed on.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Re-runs the dialog with the same arguments when its scope recomposes
        MpopInformationDialog(content, composer, param, updateChangedFlags(changed or 1))
    }
}
