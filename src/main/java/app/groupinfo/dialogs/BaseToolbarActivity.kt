package app.groupinfo.dialogs

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import location.LocationRequestWrapper
import timber.log.Timber

/**
 * Base of the location screen: it asks the device for positions and hands each one to
 * [onLocationUpdate]. Updates stop once a position came, or when the request's time is up.
 * Positions come from the platform's location manager (GPS and network), at the request's interval.
 */
abstract class BaseToolbarActivity : ThemedActivity() {

    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            locationManager.removeUpdates(this)
            onLocationUpdate(LatLng(location.latitude, location.longitude))
        }
    }

    /** A new position of the device. */
    open fun onLocationUpdate(latLng: LatLng) {}

    /** Needs the fine location permission granted. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(wrapper: LocationRequestWrapper) {
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, wrapper.request.intervalMillis, 0f,
                        locationListener, Looper.getMainLooper())
                }
            }
            Handler(Looper.getMainLooper()).postDelayed({
                locationManager.removeUpdates(locationListener)
            }, wrapper.timeoutMs)
        } catch (e: SecurityException) {
            Timber.w(e, "No location permission")
        }
    }
}
