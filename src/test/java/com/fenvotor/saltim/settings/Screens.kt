package com.fenvotor.saltim.settings

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.graphics.ColorUtils
import com.fenvotor.saltim.testing.SignedIn.app
import com.google.android.material.shape.MaterialShapeDrawable
import fenvotor.com.saltim.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The screens of the settings jobs, reached by the intents the program sends. */
object Screens {
    fun open(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** Launcher -> main screen -> its menu's settings item -> the settings screen. */
    fun settings(): ActivityController<Activity> {
        val launcher = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val main = open(shadowOf(launcher.get()).nextStartedActivity)
        shadowOf(main.get()).clickMenuItem(R.id.settings_item)
        return open(shadowOf(main.get()).nextStartedActivity)
    }

    /** Lets the main looper run for [ms] (Compose frames, posted LiveData). */
    fun settle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** The texts a Compose screen under [root] shows. */
    fun texts(root: View): List<String> = composeRoots(root).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun clickable(root: View, text: String) = composeRoots(root).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
        .first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Taps the clickable Compose element that shows [text]. */
    fun tap(root: View, text: String) {
        clickable(root, text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [text] into the (first) Compose text field under [root]. */
    fun type(root: View, text: String) {
        composeRoots(root).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        settle()
    }

    /** Taps the (first) clickable Compose element under [root] that is not a text field, e.g. an icon button. */
    fun tapButton(root: View) {
        composeRoots(root).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsActions.SetText) == null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Whether the clickable Compose element that shows [text] takes taps. */
    fun enabled(root: View, text: String) = clickable(root, text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** The contrast of the screen's toolbar title on the colour of its bar (or of the app bar around it). */
    fun titleContrast(screen: Activity): Double {
        fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val bar = views(screen.window.decorView).filterIsInstance<Toolbar>().first()
        val title = views(bar).filterIsInstance<TextView>().single { it.text.toString() == bar.title.toString() }
        val painted = generateSequence<View>(bar) { it.parent as? View }.first { it.background != null }.background
        return ColorUtils.calculateContrast(title.currentTextColor,
            (painted as? MaterialShapeDrawable)?.fillColor?.defaultColor ?: (painted as ColorDrawable).color)
    }

    /** The Compose roots under [v], measured and laid out as a frame would (Lazy lists compose their items then). */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun composeRoots(v: View): List<ViewRootForTest> = composeRootsIn(v).onEach { it.measureAndLayoutForTest() }

    private fun composeRootsIn(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { composeRootsIn(v.getChildAt(it)) }
        else -> emptyList()
    }
}
