package tasks

import com.fenvotor.saltim.ui.main.MainActivity

/**
 * Work a screen posts to run later on the main thread; [kind] selects it. Kind 2 rebuilds the main
 * screen's tabs and their pages for the BottomNavUpdateEvent it was posted with.
 */
class DeferredAction(private val kind: Int, private val target: Any, @Suppress("UNUSED_PARAMETER") event: Any) : Runnable {
    override fun run() {
        when (kind) {
            2 -> with(target as MainActivity) {
                initFragments()
                setupBottomNav()
            }
        }
    }
}
