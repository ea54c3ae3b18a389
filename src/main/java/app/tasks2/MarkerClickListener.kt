package app.tasks2

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/** Takes a tap on a map marker without acting on it, so the map neither centres nor opens its info. */
class MarkerClickListener : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker) = true
}
