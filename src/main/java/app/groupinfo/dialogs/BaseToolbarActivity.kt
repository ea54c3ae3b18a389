package app.groupinfo.dialogs

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import location.LocationRequestWrapper
import timber.log.Timber

/**
 * Base of the location screen: it asks the device for positions and hands each one to
 * [onLocationUpdate]. Updates stop once a position came, or when the request's time is up.
 */
abstract class BaseToolbarActivity : ThemedActivity() {

    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            locationClient.removeLocationUpdates(this)
            onLocationUpdate(LatLng(location.latitude, location.longitude))
        }
    }

    /** A new position of the device. */
    open fun onLocationUpdate(latLng: LatLng) {}

    /** Needs the fine location permission granted. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(wrapper: LocationRequestWrapper) {
        try {
            locationClient.requestLocationUpdates(wrapper.request, locationCallback, Looper.getMainLooper())
            Handler(Looper.getMainLooper()).postDelayed({
                locationClient.removeLocationUpdates(locationCallback)
            }, wrapper.timeoutMs)
        } catch (e: SecurityException) {
            Timber.w(e, "No location permission")
        }
    }
}
