package app.device

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The boolean under [key]: its value now, then each new value written, for as long as it is
 * collected.
 */
fun PreferenceService.booleanChanges(key: String, defaultValue: Boolean): Flow<Boolean> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, changedKey ->
        if (changedKey == key) {
            trySend(prefs.getBoolean(key, defaultValue))
        }
    }
    changeListeners.add(listener)
    sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    send(getBoolean(key, defaultValue))
    awaitClose { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener); changeListeners.remove(listener) }
}.distinctUntilChanged()
