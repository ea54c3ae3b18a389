/*
 * A five-digit passcode screen. Digit buttons, backspace and mapped hardware keys all feed
 * setEnteredCode, which stores the typed code and tints five dot views to show its length. When
 * the fifth digit arrives, input is locked and onPasscodeComplete is called, where a subclass can
 * judge the code and report it through showOutcome. showOutcome colours the dots and, after a
 * delay on stateHandler, calls outcome, which by default unlocks and clears the code for any
 * result but SUCCESS. A separate callbackHandler drives the info text through showMessage and
 * callback, so clearing its queue leaves a pending outcome untouched.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Open so subclasses can override onPasscodeComplete, outcome and callback; the overrides marked
 * final (key handling, status bar and connection hooks) stay fixed.
 */
open class PasscodeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Result passed to showOutcome: SUCCESS tints the dots positive and keeps input locked, FAIL
     * tints them negative, and CONTINUE leaves the colours as they are; by default FAIL and
     * CONTINUE clear the code once the delay ends.
     */
    enum class Outcome {
        SUCCESS,
        FAIL,
        CONTINUE
    }

    /*---------------------------------------------------------------------------------------------
    |    Vars
    ---------------------------------------------------------------------------------------------*/

    lateinit var toolbar: Toolbar
    lateinit var infoTextView: TextView
    lateinit var passcodeDot1: View
    lateinit var passcodeDot2: View
    lateinit var passcodeDot3: View
    lateinit var passcodeDot4: View
    lateinit var passcodeDot5: View
    lateinit var passcodeKey1: Button
    lateinit var passcodeKey2: Button
    lateinit var passcodeKey3: Button
    lateinit var passcodeKey4: Button
    lateinit var passcodeKey5: Button
    lateinit var passcodeKey6: Button
    lateinit var passcodeKey7: Button
    lateinit var passcodeKey8: Button
    lateinit var passcodeKey9: Button
    lateinit var passcodeKey0: Button
    lateinit var passcodeKeyBackspace: ImageButton

    /**
     * False from the moment five digits are entered until outcome or onResume sets it back; while
     * false, onClick drops key presses and setEnteredCode stops retinting the dots.
     */
    var acceptingInput = true
    /**
     * Runs info-text updates and their delayed follow-ups; showMessage may wipe its whole queue.
     */
    val callbackHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the delayed outcome calls, kept apart from callbackHandler so a showMessage
     * without callbackId does not cancel them.
     */
    val stateHandler = Handler(Looper.getMainLooper())

    /**
     * The five dot views in order, filled in onCreate; a dot's index decides whether it counts as
     * entered.
     */
    private val dotViews = ArrayList<View>()
    /**
     * Digits typed so far, from zero to five characters; changed only through setEnteredCode.
     */
    private var enteredCode = ""

    /*---------------------------------------------------------------------------------------------
    |    Child implementation
    ---------------------------------------------------------------------------------------------*/

    fun showOutcome(state: Outcome, delayMs: Long) {
        // CONTINUE skips the tint so the dots keep their entered colours while the delay runs.
        if (state != Outcome.CONTINUE) {
            val colorId = if (state == Outcome.SUCCESS)
                R.color.positive
            else
                R.color.negative
            dotViews.forEach {
                it.background.setTint(ContextCompat.getColor(this, colorId))
            }
        }
        // Input stays locked for delayMs, because acceptingInput is only reset inside outcome or
        // onResume.
        stateHandler.postDelayed({ outcome(state) }, delayMs)
    }

    /**
     * Called once per full entry, right after acceptingInput turns false, so further key presses
     * are ignored until an outcome is reported.
     */
    open fun onPasscodeComplete() {
        // For child implementation
    }

    /** The code typed so far. */
    val enteredPin: String
        get() = enteredCode

    /**
     * Runs once a shown outcome has been on screen for its delay. Anything but SUCCESS clears the
     * code for the next entry.
     */
    open fun outcome(state: Outcome) {
        if (state != Outcome.SUCCESS) {
            // Unlocking before clearing matters: setEnteredCode only retints the dots while
            // acceptingInput is true, so in the other order the result colours would stay on
            // screen.
            acceptingInput = true
            setEnteredCode("")
        }
    }

    /** A message's follow-up: the callbackId given to showMessage is the text shown next. */
    open fun callback(callbackId: String) {
        // Passing null as callbackId means this follow-up clears whatever else is queued on
        // callbackHandler and schedules nothing further.
        showMessage(callbackId, null)
    }

    /**
     * Shows message on infoTextView with an optional leading drawable; with a callbackId,
     * callback(callbackId) runs after callbackDelay ms, so showMessage("A", null, "B") shows A
     * and, two seconds later by default, B.
     */
    fun showMessage(message: String,
                    @DrawableRes drawableId: Int?,
                    callbackId: String? = null,
                    callbackDelay: Long = 2000) {
        // Remove previously queued up messages if no callbackId has been set
        callbackId ?: callbackHandler.removeCallbacksAndMessages(null)
        // Show new message and optionally call back after delay
        callbackHandler.post {
            // A null drawableId gives a null drawable, which removes any icon left by an earlier
            // message.
            infoTextView.setCompoundDrawablesWithIntrinsicBounds(
                drawableId?.let { ContextCompat.getDrawable(this, it) }, null, null, null)
            infoTextView.text = message
            infoTextView.invalidate()
        }
        // The delayed callback is posted after the text update above on the same handler, so the
        // new text is shown before the follow-up runs.
        callbackId?.run {
            callbackHandler.postDelayed({ callback(callbackId) }, callbackDelay)
        }
    }

    /**
     * Stores code and, while input is accepted, lights one dot per character; reaching five
     * characters locks input and hands off to onPasscodeComplete.
     */
    fun setEnteredCode(code: String) {
        enteredCode = code
        if (acceptingInput) {
            if (code == "") {
                dotViews.forEach {
                    it.background.setTint(ContextCompat.getColor(this,
                        R.color.secondaryDark))
                }
            } else {
                dotViews.forEach {
                    // A dot is lit when its index is below the code length: for "12", dots 0 and 1
                    // take accent and dots 2 to 4 secondaryDark.
                    val colorId = if (dotViews.indexOf(it) <= (code.length - 1)) {
                        R.color.accent
                    } else {
                        R.color.secondaryDark
                    }
                    it.background.setTint(ContextCompat.getColor(this, colorId))
                }
            }
        }
        // Checked after the tint, so the fifth digit still lights all five dots before input
        // locks.
        if (code.length == 5) {
            acceptingInput = false
            onPasscodeComplete()
        }
    }

    /*---------------------------------------------------------------------------------------------
    |    Interface: View.OnClickListener
    ---------------------------------------------------------------------------------------------*/

    override fun onClick(view: View?) {
        // Key presses are ignored while an outcome is pending.
        if (!acceptingInput) return
        // A null view or any other id matches no branch and is ignored.
        when (view?.id) {
            // Each digit button's tag holds the text appended to the code; pressing 7 after "12"
            // gives "127".
            R.id.passcode_key_0,
            R.id.passcode_key_1,
            R.id.passcode_key_2,
            R.id.passcode_key_3,
            R.id.passcode_key_4,
            R.id.passcode_key_5,
            R.id.passcode_key_6,
            R.id.passcode_key_7,
            R.id.passcode_key_8,
            R.id.passcode_key_9 -> setEnteredCode(enteredCode + view?.tag as String)
            R.id.passcode_key_backspace -> {
                // On an empty code backspace does nothing; otherwise it drops the last character,
                // "127" becoming "12".
                if (enteredCode.isNotEmpty())
                    setEnteredCode(enteredCode.substring(0, enteredCode.length - 1))
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
    |    Activity Lifecycle
    ---------------------------------------------------------------------------------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must supply every id looked up below; each lateinit field is set here before
        // any click or key event can reach it.
        setContentView(R.layout.activity_passcode)

        // Initialise views
        toolbar = findViewById(R.id.toolbar)
        infoTextView = findViewById(R.id.info_text_view)
        passcodeDot1 = findViewById(R.id.passcode_dot_1)
        passcodeDot2 = findViewById(R.id.passcode_dot_2)
        passcodeDot3 = findViewById(R.id.passcode_dot_3)
        passcodeDot4 = findViewById(R.id.passcode_dot_4)
        passcodeDot5 = findViewById(R.id.passcode_dot_5)
        passcodeKey1 = findViewById(R.id.passcode_key_1)
        passcodeKey2 = findViewById(R.id.passcode_key_2)
        passcodeKey3 = findViewById(R.id.passcode_key_3)
        passcodeKey4 = findViewById(R.id.passcode_key_4)
        passcodeKey5 = findViewById(R.id.passcode_key_5)
        passcodeKey6 = findViewById(R.id.passcode_key_6)
        passcodeKey7 = findViewById(R.id.passcode_key_7)
        passcodeKey8 = findViewById(R.id.passcode_key_8)
        passcodeKey9 = findViewById(R.id.passcode_key_9)
        passcodeKey0 = findViewById(R.id.passcode_key_0)
        passcodeKeyBackspace = findViewById(R.id.passcode_key_backspace)

        // Setup action bar
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)

        // Set basic values
        supportActionBar?.title = ""
        supportActionBar?.elevation = 0f
        // The order of adding sets which dot lights first, since setEnteredCode compares each
        // dot's index with the code length.
        dotViews.add(passcodeDot1)
        dotViews.add(passcodeDot2)
        dotViews.add(passcodeDot3)
        dotViews.add(passcodeDot4)
        dotViews.add(passcodeDot5)

        // Register click listeners
        passcodeKey0.setOnClickListener(this)
        // All eleven keys share this activity as listener, so onClick tells them apart by view id.
        passcodeKey1.setOnClickListener(this)
        passcodeKey2.setOnClickListener(this)
        passcodeKey3.setOnClickListener(this)
        passcodeKey4.setOnClickListener(this)
        passcodeKey5.setOnClickListener(this)
        passcodeKey6.setOnClickListener(this)
        passcodeKey7.setOnClickListener(this)
        passcodeKey8.setOnClickListener(this)
        passcodeKey9.setOnClickListener(this)
        passcodeKeyBackspace.setOnClickListener(this)
    }

    /*---------------------------------------------------------------------------------------------
    |    Update statusbar
    ---------------------------------------------------------------------------------------------*/

    /**
     * Nothing to do.
     */
    final override fun applyStatusBarColor() {}

    /*---------------------------------------------------------------------------------------------
    |    Hardware key events
    ---------------------------------------------------------------------------------------------*/

    final override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Besides digit keys, the letter block W E R / S D F / Z X C maps onto keys 1 to 9
        val view: View = when(keyCode) {
            KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_NUMPAD_0 -> passcodeKey0
            KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_NUMPAD_1,
            KeyEvent.KEYCODE_W -> passcodeKey1
            KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_NUMPAD_2,
            KeyEvent.KEYCODE_E -> passcodeKey2
            KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_NUMPAD_3,
            KeyEvent.KEYCODE_R -> passcodeKey3
            KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_NUMPAD_4,
            KeyEvent.KEYCODE_S -> passcodeKey4
            KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_NUMPAD_5,
            KeyEvent.KEYCODE_D -> passcodeKey5
            KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_NUMPAD_6,
            KeyEvent.KEYCODE_F -> passcodeKey6
            KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_NUMPAD_7,
            KeyEvent.KEYCODE_Z -> passcodeKey7
            KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_NUMPAD_8,
            KeyEvent.KEYCODE_X -> passcodeKey8
            KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_NUMPAD_9,
            KeyEvent.KEYCODE_C -> passcodeKey9
            // DEL maps to the on-screen backspace; any key not listed goes to the default handling
            // and is not consumed.
            KeyEvent.KEYCODE_DEL -> passcodeKeyBackspace
            else ->  return super.onKeyUp(keyCode, event)
        }
        // Returning true marks the key as handled once the simulated press has gone through
        // onClick.
        simulateKeyPress(view)
        return true
    }

    /**
     * Use hardware keys to input code. Simulate a press.
     */
    private fun simulateKeyPress(view: View) {
        // performClick routes through onClick, so the acceptingInput check and digit handling are
        // the same as for a touch.
        view.performClick()
        // The pressed state is shown for 100 ms and then cleared on the view's own queue, giving
        // visible feedback for a hardware key.
        view.isPressed = true
        view.invalidate()
        view.postDelayed({
            view.isPressed = false
            view.invalidate()
        }, 100L)
    }

    /*---------------------------------------------------------------------------------------------
    |    Override parent
    ---------------------------------------------------------------------------------------------*/

    /** @suppress */
    override fun onResume() {
        super.onResume()
        // Each return to the screen starts with an unlocked, empty code and unlit dots, whatever
        // state it was left in.
        acceptingInput = true
        setEnteredCode("")
    }

    override fun onStart() {
        super.onStart()
        // Clears any subtitle each time the activity starts.
        supportActionBar?.subtitle = ""
    }

    /**
     * Connection changes are only logged here, and being final, subclasses cannot react to them.
     */
    final override fun onConnectionEstablished() {
        Timber.d("Connection established")
    }

    final override fun onConnectionLost() {
        Timber.d("Connection lost")
    }
}
