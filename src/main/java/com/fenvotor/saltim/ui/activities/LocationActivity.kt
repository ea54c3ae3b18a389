/*
 * Shows the user's current position on a Google map so it can be shared. onCreate builds a
 * high-accuracy request every five seconds, wraps it, and asks for updates. It also loads the map
 * asynchronously and wires both share views to one click listener. Once onMapReady stores the map,
 * each location update flows through showLocation, which replaces the marker and refreshes the
 * latitude and longitude labels. The refresh menu item asks for updates again when fine-location
 * permission is granted, and otherwise opens the permission dialog.
 */
package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import callbacks.LocationPermissionCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import app.dialogs2.PermissionDialog
import javax.inject.Inject
import app.conversation.callbacks.MultiActionClickListener
import location.LocationRequestWrapper
import permission.PermissionChecker
import fenvotor.com.saltim.R
import app.groupinfo.dialogs.BaseToolbarActivity
import screens.LocationPermissionDialogCallback
import com.google.common.collect.Lists.newArrayList

class LocationActivity : BaseToolbarActivity(), OnMapReadyCallback {

    /**
     * This is kept so that the refresh menu action can reuse the same request that onCreate built.
     */
    lateinit var locationRequestWrapper: LocationRequestWrapper

    @Inject lateinit var permissionService: PermissionChecker

    /**
     * This stays null until onMapReady, so any earlier update draws no marker but still updates
     * the coordinate labels.
     */
    var googleMap: GoogleMap? = null

    /**
     * Holds the most recent position shown, or null before the first update.
     */
    var lastLatLng: LatLng? = null

    var latitudeTextView: TextView? = null

    var longitudeTextView: TextView? = null

    /**
     * The share button and the layout around it share this one listener, so tapping either does
     * the same thing.
     */
    val shareClickListener = MultiActionClickListener(this, 1)

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        LocationPermissionCallback(this, 4),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        supportActionBar?.let {
            it.setCustomView(R.layout.centered_header_title)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.primary)))

            val title = it.customView.findViewById<TextView>(R.id.titleTextView)
            title.text = getString(R.string.share_location)
        }

        // Both the interval and the minimum interval are 5000 ms, so updates arrive no more often
        // than every five seconds.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000L
        ).setMinUpdateIntervalMillis(5000L).build()

        locationRequestWrapper = LocationRequestWrapper(locationRequest, 3000L)

        requestLocationUpdates(locationRequestWrapper)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        mapFragment.getMapAsync(this)

        latitudeTextView = findViewById(R.id.latitudeTextView)
        longitudeTextView = findViewById(R.id.longitudeTextView)

        val shareButton = findViewById<View>(R.id.shareButton)
        shareButton.setOnClickListener(shareClickListener)

        val shareButtonLayout = findViewById<View>(R.id.shareButtonLayout)
        shareButtonLayout.setOnClickListener(shareClickListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_location, menu)
        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The Up arrow closes the screen and consumes the event.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        when (item.itemId) {
            R.id.refreshLocation -> {
                // Only fine-location permission is checked. Coarse permission alone still leads to
                // the permission dialog.
                if (ContextCompat.checkSelfPermission(permissionService.context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    requestLocationUpdates(locationRequestWrapper)
                } else {
                    PermissionDialog.Launcher.show(
                        this,
                        newArrayList("LOCATION"),
                        LocationPermissionDialogCallback(this)
                    )
                }
            }
        }

        // All other items, including refresh after it is handled, fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each location update is forwarded straight to showLocation.
     */
    override fun onLocationUpdate(latLng: LatLng) = showLocation(latLng)

    fun showLocation(latLng: LatLng) {
        // The map is cleared first, so only the newest position keeps a marker.
        googleMap?.clear()
        googleMap?.addMarker(
            MarkerOptions().position(latLng).draggable(true)
                .title(getString(R.string.your_location))
        )

        updateCoordinates(latLng)
    }

    fun updateCoordinates(latLng: LatLng?) {
        lastLatLng = latLng
        // A null position makes the labels read "Lat: null" and "Lon: null".
        latitudeTextView?.text = "Lat: ${lastLatLng?.latitude}"
        longitudeTextView?.text = "Lon: ${lastLatLng?.longitude}"
    }
}
