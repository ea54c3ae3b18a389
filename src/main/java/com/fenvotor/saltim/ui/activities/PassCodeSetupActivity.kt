/*
 * Drives a dialog-style passcode screen that sets, confirms or resets the normal pin, or adds a
 * duress pin, responding each time the base class calls onPasscodeComplete after an entry is
 * finished. The mode string from the launch intent picks the flow: RESET checks the stored pin and
 * then switches mode to SETUP, while DURESS steps setupStep from 1 to 3. pendingPin holds the
 * first entry until a matching second entry stores it, and the screen finishes one second after
 * success. Back presses, the home button and onPause clear the enabled flags when a flow is
 * abandoned, but FORCED_SETUP ignores back presses.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.MenuItem
import android.widget.ImageView
import androidx.core.content.ContextCompat
import base.ThemedDialogActivity
import app.profile.ThemeBranding
import com.bumptech.glide.Glide
import com.fenvotor.saltim.PrefsHelper
import javax.inject.Inject
import fenvotor.com.saltim.R
import app.device.DeviceInfoProvider
import app.device.PreferenceService
import app.chat2.SecureStorage
import timber.log.Timber

/** Completes passcode setup and reset **/
class PassCodeSetupActivity : ThemedDialogActivity() {

    @Inject
    lateinit var pinManager: PreferenceService
    @Inject
    lateinit var appLock: DeviceInfoProvider

    /**
     * Holds a SetupMode name compared through toString(); if the intent has no MODE it stays null,
     * no branch of onPasscodeComplete matches, and entries do nothing.
     */
    private var mode: String? = null
    /**
     * Empty means no first entry is waiting; the setup flows use it to tell a first entry from a
     * confirming one.
     */
    private var pendingPin: String = ""
    /**
     * 1 verifies the current pin, 2 picks the duress pin, 3 confirms it; a failed confirmation
     * returns to 2, not 1.
     */
    private var setupStep = 1  // for duress PIN flow

    /** True once the current pin was verified in RESET mode and the flow moved on to SETUP. */
    private var verifiedForReset = false

    lateinit var logoView: ImageView

    enum class SetupMode { SETUP, FORCED_SETUP, RESET, DURESS }

    object Launcher {
        @JvmStatic
        fun newIntent(context: Context, mode: SetupMode, initial: Boolean) = Intent(context, PassCodeSetupActivity::class.java).apply {
            // Stored as the enum name so onCreate can compare it with each constant's toString().
            putExtra("MODE", mode.toString())
            // The extra is added only when initial is true.
            if(initial) putExtra("EXTRA_INITIAL", true)
        }
    }

    override fun onPasscodeComplete() {
        when(mode) {
            SetupMode.SETUP.toString(), SetupMode.FORCED_SETUP.toString() -> {
                // First entry: keep it and ask for the same pin again.
                if(pendingPin == "") {
                    pendingPin = enteredPin
                    showOutcome(PasscodeActivity.Outcome.CONTINUE, 500)
                    showInfo(getString(R.string.confirm_new_pin))
                } else if(pendingPin == enteredPin) {
                    // On a match, pin_enabled, the pin and pref_app_unlocked are all written
                    // before the success outcome is shown.
                    PrefsHelper.putBoolean("pin_enabled", true)
                    PrefsHelper.storePin(pinManager.context, pendingPin)
                    PrefsHelper.putBoolean("pref_app_unlocked", true)
                    showOutcome(PasscodeActivity.Outcome.SUCCESS, 250)
                    showInfo(getString(R.string.pin_saved), null)
                    // The one-second delay leaves the success outcome visible before closing; no
                    // result code is set on this path.
                    Handler().postDelayed( {
                        finish()
                    }, 1000)
                } else {
                    // A mismatch drops the first entry too, so the user starts over with a new pin
                    // rather than retrying the confirmation.
                    pendingPin = ""
                    showOutcome(PasscodeActivity.Outcome.FAIL, 500)
                    showInfo(getString(R.string.pin_confirm_not_match), getString(R.string.enter_new_pin))
                }
            }

            SetupMode.RESET.toString() -> {
                if(pinManager.getPin() == enteredPin) {
                    // Switching mode makes the next entry run the SETUP branch; verifiedForReset
                    // stops a later back press from disabling the existing pin.
                    mode = SetupMode.SETUP.toString()
                    verifiedForReset = true
                    showOutcome(PasscodeActivity.Outcome.CONTINUE, 500)
                    showInfo(getString(R.string.enter_new_pin))
                } else {
                    showOutcome(PasscodeActivity.Outcome.FAIL, 500)
                    showInfo(getString(R.string.incorrect_pin), getString(R.string.enter_current_pin))
                }
            }

            SetupMode.DURESS.toString() -> {
                val currentPin = pinManager.getPin()

                when(setupStep) {
                    1 -> { // Confirm current pin
                        if(enteredPin == currentPin) {
                            showOutcome(PasscodeActivity.Outcome.CONTINUE, 500)
                            showInfo(getString(R.string.enter_new_duress_pin))
                            setupStep = 2
                        } else {
                            vibrateIfEnabled()
                            showOutcome(PasscodeActivity.Outcome.FAIL, 500)
                            showMessage(getString(R.string.incorrect_pin), null, getString(R.string.enter_current_pin), 1500)
                        }
                    }

                    2 -> { // Enter duress pin (ensure it's not the same as normal pin)
                        // The duress pin must differ from the normal pin; on equality setupStep
                        // stays at 2.
                        if (enteredPin == currentPin) {
                            vibrateIfEnabled()
                            showOutcome(PasscodeActivity.Outcome.FAIL, 500)
                            showMessage(getString(R.string.duress_cannot_match_pass), null, getString(R.string.enter_new_duress_pin), 1500)
                        } else {
                            pendingPin = enteredPin
                            showOutcome(PasscodeActivity.Outcome.CONTINUE, 500)
                            showInfo(getString(R.string.confirm_duress_pin))
                            setupStep = 3
                        }
                    }
                    3 -> { // Confirm duress pin
                        if (enteredPin == pendingPin) {
                            PrefsHelper.putBoolean("duress_pin_enabled", true)
                            // Unlike the normal pin, which goes through PrefsHelper.storePin, the
                            // duress pin is written to the encrypted prefs under its own key.
                            SecureStorage.prefsProvider.getEncryptedPrefs(pinManager.context).edit().putString("encrypted_duress_pin", enteredPin).apply()
                            showOutcome(PasscodeActivity.Outcome.SUCCESS, 250)
                            showInfo(getString(R.string.pin_saved), null)
                            Handler().postDelayed({
                                finish()
                            }, 1000)
                        } else {
                            pendingPin = ""
                            showOutcome(PasscodeActivity.Outcome.FAIL, 500)
                            showMessage(getString(R.string.pin_confirm_not_match), null, getString(R.string.enter_new_duress_pin), 1500)
                            // Returning to step 2 lets the user choose a duress pin again without
                            // verifying the current pin a second time.
                            setupStep = 2
                        }
                    }
                }
            }
        }
    }

    fun vibrateIfEnabled() {
        if (pinManager.isVibratePinEnabled()) {
            val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for 150 ms, and only when the pin-vibration preference is on.
            vibrator.vibrate(150)
        }
    }

    override fun onBackPressed() {
        if (mode == SetupMode.FORCED_SETUP.toString()) {
            Timber.i("Ignoring back press as back action is not allowed")
        } else {
            // Backing out of a plain SETUP disables the pin, but not after a verified RESET, where
            // the old pin remains in place.
            if (mode == SetupMode.SETUP.toString() && !verifiedForReset)
                pinManager.putBoolean("pin_enabled", false)
            Timber.v("Back was Pressed. Pin enabled?: ${pinManager.getBoolean("pin_enabled", false)}")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set mode
        mode = intent.extras?.getString("MODE")

        logoView = findViewById(R.id.logo)
        // RESET and DURESS begin by asking for the current pin; SETUP and FORCED_SETUP ask for a
        // new one.
        showInfo(if (mode == SetupMode.RESET.toString() || mode == SetupMode.DURESS.toString()) getString(R.string.enter_current_pin) else getString(R.string.enter_new_pin))

        supportActionBar?.run {
            // Hides the up arrow in forced setup, matching onBackPressed, which ignores back
            // there.
            setDisplayShowHomeEnabled(mode != SetupMode.FORCED_SETUP.toString())
            setDisplayHomeAsUpEnabled(mode != SetupMode.FORCED_SETUP.toString())
            setHomeButtonEnabled(true)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@PassCodeSetupActivity, android.R.color.transparent)))
        }

        Glide.with(this)
            .load(ThemeBranding.logoDrawableId)
            .into(logoView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Routes the up button through onBackPressed so the same cancel and flag rules
                // apply.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // If they didn't complete the pin flow, then pin was not enabled.
        if (pinManager.getPin() == null) {
            if (mode == SetupMode.DURESS.toString()) {
                pinManager.putBoolean("duress_pin_enabled", false)
            } else {
                pinManager.putBoolean("pin_enabled", false)
            }
        }
    }
}
