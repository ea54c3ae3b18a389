/*
 * Shows a location message as a map. bind parses a latitude/longitude pair from the message body
 * and asks the MapView for its map. onMapReady later places a marker at that pair and sets click
 * and gesture handling from the multi-select mode. The mapReady flag, with the remembered body and
 * mode, stops a recycled holder from rebuilding the map on a rebind that changes neither.
 * updateBackground and updateForeground choose bubble drawables from direction, forwarding,
 * broadcast, group and RTL layout, and the foreground uses the multi-select variants.
 */
package conversation.viewholder

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.chat2.RtlUtils
import app.files.TextUtilsService
import app.gestures.MapLongClickListener
import app.maps.MapClickListener
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService
import app.scope.ActivityIOScope
import app.tasks2.MarkerClickListener
import app.ui.datetime.RelativeDateFormatter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R
import timber.log.Timber

class LocationMessageViewHolder(
    view: View,
    timeService: RelativeDateFormatter,
    activityIOScope: ActivityIOScope,
    preferenceService: PreferenceService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) :
    MessageViewHolder2(
        view,
        timeService,
        activityIOScope,
        preferenceService,
        mpopService,
        textUtilsService,
        messageRepository,
        groupRepository,
        groupMemberRepository,
        contactRepository
    ),
    OnMapReadyCallback {

    private val mapView: MapView = view.findViewById(R.id.location_map)
    /**
     * Parsed in bind and read later by onMapReady; they stay 0.0 until a body with a parsable pair
     * has been bound.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Mode from the previous bind; it is compared against the incoming mode before being
     * overwritten.
     */
    private var multiSelectMode = false
    /**
     * Set only in onMapReady and cleared in bind when the mode or body changes; while false, each
     * bind parses the body again and requests the map again.
     */
    private var mapReady = false
    /**
     * Last bound body, so a recycled holder that now shows a different message rebuilds its map.
     */
    private var boundBody: String? = null

    private val unreadLayout =
        view.findViewById(R.id.unread_layout) as FrameLayout

    override fun bind(
        message: Message2,
        hideSender: Boolean,
        multiSelectMode: Boolean,
        showTimestamp: Boolean,
        showOutgoingReceipts: Boolean,
        canDebugMessage: Boolean,
    ) {
        super.bind(
            message,
            hideSender,
            multiSelectMode,
            showTimestamp,
            showOutgoingReceipts,
            canDebugMessage
        )

        // This must run before the assignment further down because it compares against the
        // previous bind's mode; a change makes onMapReady run again and swap the listeners.
        if (this.multiSelectMode != multiSelectMode){
            this.mapReady = false
        }
        if (boundBody != message.body) {
            this.mapReady = false
            boundBody = message.body
        }


        updateBackground(hideSender)

        bindBroadcastText()

        // Stored before the map request so that onMapReady, which arrives asynchronously, reads
        // the current mode.
        this.multiSelectMode = multiSelectMode

        if (!mapReady) {
            // A body without "?q=" leaves the map and the stored coordinates as they were.
            if (message.body.contains("?q=")) {
                Timber.d("multiSelectMode is inactive. Setting up as normal")
                // Extract the "lat,lng" pair that follows "?q=" in the message body
                val regex = Regex("(?:\\?q=)(-*\\d+.\\d+,-*\\d+.\\d+)")
                // Group 1 is the pair after "?q="; for a body ending "?q=-33.8,151.2" it is
                // "-33.8,151.2", which gives latitude -33.8 and longitude 151.2. With no match,
                // list is null and map setup is skipped.
                val lal = regex.find(message.body)?.groups?.get(1)?.value
                var list = lal?.split(",")
                if (list != null) {
                    latitude = list[0].toDouble()
                    longitude = list[1].toDouble()

                    // The MapView gets onCreate before getMapAsync; this holder is the callback
                    // that receives the map.
                    mapView.onCreate(null)
                    mapView.getMapAsync(this)
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Timber.d("onMapReady")
        MapsInitializer.initialize(itemView.context, MapsInitializer.Renderer.LATEST) { }
        // Marks the map as built, so later binds with the same body and mode skip the request.
        mapReady = true

        val sydney = LatLng(latitude, longitude)
        // Clears any marker left from an earlier message shown by this recycled holder.
        googleMap.clear()
        val marker =
            googleMap.addMarker(MarkerOptions().position(sydney))
        // newLatLng only recenters the camera and keeps the map's current zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney))
        marker?.showInfoWindow()

        // In multi-select, map taps go to MapClickListener with this holder, marker taps go to
        // MarkerClickListener, and gestures and long press are disabled. Otherwise the map takes
        // gestures and long press goes to MapLongClickListener.
        if (multiSelectMode){
            Timber.d("multiSelectMode is active. Removing map click listener")
            googleMap.setOnMapClickListener(MapClickListener(this))
            googleMap.setOnMarkerClickListener(MarkerClickListener())
            googleMap.uiSettings.setAllGesturesEnabled(false)
            googleMap.setOnMapLongClickListener(null)
        } else {
            googleMap.setOnMapClickListener(null)
            googleMap.setOnMarkerClickListener(null)
            googleMap.uiSettings.setAllGesturesEnabled(true)
            googleMap.setOnMapLongClickListener(MapLongClickListener(this))
        }
    }

    override fun updateBackground(hideSender: Boolean){

        // Both directions follow one scheme: a forwarded broadcast gets a caption drawable picked
        // by RTL layout; otherwise the forwarded flag decides, and for incoming messages the group
        // does too.
        if(message.outgoing) {
            bubble.background = if (message.isForwardedBroadcastMessage && !RtlUtils.isRtlLayout()){
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_out_msg_img_caption_forwarded,
                )
            }
            else if (message.isForwardedBroadcastMessage && RtlUtils.isRtlLayout()){
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_out_msg_img_caption_forwarded_rtl,
                )
            }
            else {
                AppCompatResources.getDrawable(
                    itemView.context,
                    if (message.forwarded) R.drawable.bg_out_msg_img_forwarded else R.drawable.bg_out_msg_img,
                )
            }

        } else {
            bubble.background = if (message.isForwardedBroadcastMessage && !RtlUtils.isRtlLayout()) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_inc_msg_img_group_caption,
                )
            }
            else if (message.isForwardedBroadcastMessage && RtlUtils.isRtlLayout()) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_inc_msg_img_group_caption_rtl,
                )
            }
            else {
                // Incoming: a group message with its sender shown, or any forwarded message, gets
                // the group drawable; a group message with a hidden sender and no forward gets the
                // plain one.
                AppCompatResources.getDrawable(
                    itemView.context,
                    if (message.group_jid != null && !hideSender) {
                        R.drawable.bg_inc_msg_img_group
                    }
                    else if ((message.forwarded)) {
                        R.drawable.bg_inc_msg_img_group
                    }
                    else {
                        R.drawable.bg_inc_msg_img
                    }
                )
            }
        }
    }

    /**
     * Mirrors updateBackground but sets multi-select drawables as the bubble foreground.
     */
    override fun updateForeground(){

        if(message.outgoing) {
            bubble.foreground = if (message.isForwardedBroadcastMessage && !RtlUtils.isRtlLayout()){
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_out_msg_img_caption_forwarded_multiselect,
                )
            }
            else if (message.isForwardedBroadcastMessage && RtlUtils.isRtlLayout()){
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect,
                )
            }
            else {
                AppCompatResources.getDrawable(
                    itemView.context,
                    if (message.forwarded) R.drawable.bg_out_msg_img_forwarded_multiselect else R.drawable.bg_out_msg_img_multiselect,
                )
            }

        } else {
            bubble.foreground = if (message.isForwardedBroadcastMessage && !RtlUtils.isRtlLayout()) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_inc_msg_img_group_caption_multiselect,
                )
            }
            else if (message.isForwardedBroadcastMessage && RtlUtils.isRtlLayout()) {
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect,
                )
            }
            else {
                // Here the group test uses the holder's grouped flag rather than a hideSender
                // argument.
                AppCompatResources.getDrawable(
                    itemView.context,
                    if (message.group_jid != null && !grouped) {
                        R.drawable.bg_inc_msg_img_group_multiselect
                    }
                    else if ((message.forwarded)) {
                        R.drawable.bg_inc_msg_img_group_multiselect
                    }
                    else {
                        R.drawable.bg_inc_msg_img_multiselect
                    }
                )
            }
        }


        // The unread badge gets the multi-select overlay only while visible; if it is hidden, its
        // foreground is left as it was.
        if (unreadLayout.visibility == View.VISIBLE) {
            unreadLayout.foreground = AppCompatResources.getDrawable(
                itemView.context,
                R.drawable.bg_unread_icn_multiselect
            )
        }
    }
}
