package app.gestures

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import conversation.viewholder.LocationMessageViewHolder

/** A long press on a location message's map is a long press on the message. */
class MapLongClickListener(private val holder: LocationMessageViewHolder) : GoogleMap.OnMapLongClickListener {
    override fun onMapLongClick(latLng: LatLng) = holder.conversationListener.onMessageLongPressed(holder.message)
}
