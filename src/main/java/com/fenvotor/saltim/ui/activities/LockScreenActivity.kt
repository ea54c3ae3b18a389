package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.chat2.AppDataWiper
import app.lockscreen.LockScreenAutoLockTimeoutService
import app.security.BiometricHelper
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import notify.dnd.DndAccessChecker
import permission.PermissionChecker
import timber.log.Timber
import javax.inject.Inject

/**
 * The PIN lock shown by the launcher and by AutoLockLifecycleCallbacks. The right PIN, or a
 * fingerprint when enabled, unlocks and opens the screen that was asked for (kept under
 * pref_pass_on_intent) or the main screen. The duress PIN wipes the app's data, as does a run of
 * wrong PINs when "pin_wipe" is on.
 */
class LockScreenActivity : PasscodeActivity() {

    @Inject lateinit var reportHandler: BiometricHelper
    @Inject lateinit var messageArchive: DndAccessChecker
    @Inject lateinit var imageLoader: PermissionChecker

    /** Kept in the preferences, so that rotating or reopening the lock screen does not reset it. */
    private var failedAttempts: Int
        get() = preferences.getInt("pin_failed_attempts", 0)
        set(value) = preferences.putInt("pin_failed_attempts", value)

    companion object {
        /** Request code under which a locked screen hands over to the lock screen. */
        const val requestCode = 1001

        /** Wrong PINs in a row after which the app wipes itself when "pin_wipe" is on. */
        const val MAX_FAILED_ATTEMPTS = 10
    }

    private val timeoutService: LockScreenAutoLockTimeoutService
        get() = com.fenvotor.saltim.SaltIMApplication.getInstance().lockScreenAutoLockTimeoutService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        showMessage(getString(R.string.enter_current_pin), null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (preferences.getBoolean("fingerprint_enabled", false) &&
            reportHandler.biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    Timber.i("[LOCK] Unlocked with biometrics")
                    showOutcome(Outcome.SUCCESS, 0)
                }
            })
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.app_name))
                    .setNegativeButtonText(getString(R.string.cancel))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build()
            )
        }
    }

    override fun onPasscodeComplete() {
        val duressPin = preferences.getDuressPin()
        when {
            enteredPin == preferences.getPin() -> {
                failedAttempts = 0
                showOutcome(Outcome.SUCCESS, 250)
            }
            preferences.getBoolean("duress_pin_enabled", false) && duressPin != null && enteredPin == duressPin -> {
                Timber.w("[LOCK] Duress PIN entered")
                AppDataWiper.wipeAppData()
                finishAffinity()
            }
            else -> {
                failedAttempts++
                if (preferences.getBoolean("pin_wipe", false) && failedAttempts >= MAX_FAILED_ATTEMPTS) {
                    Timber.w("[LOCK] Too many wrong PINs, wiping the app")
                    AppDataWiper.wipeAppData()
                    finishAffinity()
                    return
                }
                if (preferences.isVibratePinEnabled()) {
                    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(150)
                }
                showOutcome(Outcome.FAIL, 500)
                showMessage(getString(R.string.incorrect_pin), null, getString(R.string.enter_current_pin), 1500)
            }
        }
    }

    override fun outcome(state: Outcome) {
        super.outcome(state)
        if (state == Outcome.SUCCESS) {
            failedAttempts = 0
            timeoutService.unlock()
            PrefsHelper.putBoolean("pref_app_unlocked", true)
            val passOn = preferences.sharedPreferences.getString("pref_pass_on_intent", null)
            preferences.sharedPreferences.edit().remove("pref_pass_on_intent").apply()
            val next = passOn?.let { runCatching { Intent.parseUri(it, 0) }.getOrNull() }
                ?.takeIf { it.component?.className != LockScreenActivity::class.java.name }
                ?: Intent(this, MainActivity::class.java)
            startActivity(next)
            finish()
        }
    }

    /** Back leaves the app rather than the lock. */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
