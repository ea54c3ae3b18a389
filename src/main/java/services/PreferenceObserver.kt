package services

import app.device.PreferenceService
import app.device.booleanChanges
import kotlinx.coroutines.CoroutineScope

/**
 * Watches a boolean preference for as long as the scope it is launched in lives: [onChange] gets
 * the value under [key] now and each new value written.
 */
class PreferenceObserver(
    private val onChange: (Boolean) -> Unit,
    private val preferenceService: PreferenceService,
    private val key: String,
    private val defaultValue: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        preferenceService.booleanChanges(key, defaultValue).collect { onChange(it) }
}
