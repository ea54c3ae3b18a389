package location

import com.google.android.gms.location.LocationRequest

/**
 * A location request and how long to wait for a first position before giving up.
 */
class LocationRequestWrapper(val request: LocationRequest, val timeoutMs: Long)
