package app.maps

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import conversation.viewholder.LocationMessageViewHolder

/** In multi-select mode a tap on a location message's map selects the message. */
class MapClickListener(private val holder: LocationMessageViewHolder) : GoogleMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng) = holder.conversationListener.onMessageSelected(holder.message)
}
