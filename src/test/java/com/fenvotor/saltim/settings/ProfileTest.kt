package com.fenvotor.saltim.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.avatars.data.getAvatarUrl
import app.dialogs2.PermissionDialog
import app.gallery.ProfileSettingsFragment
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.testing.OpensJavaIo
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import fenvotor.com.saltim.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The profile screen and the own avatar (picked or taken, cropped, uploaded, deleted); the camera and the gallery are asked of the system after their explanation. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun avatarOption(screen: Activity, which: Int) {
        screen.findViewById<android.view.View>(R.id.edit_avatar).performClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        options.listView.performItemClick(null, which, which.toLong())
        Screens.settle()
    }

    /** The explanation shown for [title] and its Got it, then the system's permission screen answers what it was asked; returns that. */
    private fun explainAndAnswer(screen: Activity, title: Int, granted: Boolean): List<String> {
        val explanation = ShadowDialog.getLatestDialog() as PermissionDialog
        assertEquals(app.getString(title), (explanation.permissionTitle.currentView as TextView).text.toString())
        explanation.permissionButton.performClick()
        Screens.settle()
        val asked = shadowOf(screen).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        Screens.settle()
        return names.toList()
    }

    /** The profile screen, opened from the settings' alias row once Ann is signed in. */
    private fun profileScreen(): FragmentActivity {
        SignedIn.signIn("Ann Example")
        until("the roster's alias") { aliasStored() }
        val screen = Screens.settings().get() as FragmentActivity
        screen.findViewById<android.view.View>(R.id.alias_section).performClick()
        Screens.settle()
        return screen
    }

    /** Runs the crop screen the app asked for and hands its result back; returns the uploaded avatar, a square of at most 640. */
    private fun cropAndUpload(screen: Activity): String {
        val cropRequest = shadowOf(screen).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(Class.forName(cropRequest.intent.component!!.className) as Class<Activity>, cropRequest.intent).setup().get()
        shadowOf(screen).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        until("the upload") { !PrefsHelper.getString("my_avatar", null).isNullOrEmpty() }
        val url = PrefsHelper.getString("my_avatar", null)!!
        val stored = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(640, stored.width)
        assertEquals(640, stored.height)
        return url
    }

    @Test
    fun aPickedPictureIsCroppedUploadedShownAndDeleted() {
        val screen = profileScreen()
        val profile = screen.supportFragmentManager.fragments.last() as ProfileSettingsFragment
        assertEquals("Ann Example", screen.findViewById<TextView>(R.id.alias_state).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.account_state).text.startsWith("annexample")) // the server names the account after the alias

        // the gallery gives a 1000x800 picture; the crop screen makes it a square of at most 640
        val picture = File(app.cacheDir, "holiday.png")
        picture.outputStream().use { Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the gallery, before it may be read: the explanation, then the system's request; once granted the picker opens
        avatarOption(screen, 1)
        assertTrue(explainAndAnswer(screen, R.string.storage_access, true).containsAll(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)))
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        Screens.settle()
        val url = cropAndUpload(screen)
        val remote = profile.profileViewModel.avatarService!!.remoteDataSource
        assertEquals(url, runBlocking { remote.getAvatarUrl() }.body())

        avatarOption(screen, 2)
        until("the deletion") { PrefsHelper.getString("my_avatar", null).isNullOrEmpty() }
        assertTrue(runBlocking { remote.getAvatarUrl() }.body().isNullOrEmpty())
    }

    @Test @Category(OpensJavaIo::class)
    fun aCameraPhotoIsCroppedAndUploaded() {
        val screen = profileScreen()
        // the camera, before it may be used: refused at the system's request, the profile stays, with no camera and no second explanation
        avatarOption(screen, 0)
        assertEquals(listOf(Manifest.permission.CAMERA), explainAndAnswer(screen, R.string.camera_access, false))
        assertEquals("Permission Denied. Cannot continue...", ShadowToast.getTextOfLatestToast())
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // asked again and granted, the camera opens
        avatarOption(screen, 0)
        explainAndAnswer(screen, R.string.camera_access, true)
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // the camera app writes its 800x1000 photo where the app asked it to
        app.contentResolver.openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null)
        Screens.settle()
        cropAndUpload(screen)
    }

    private fun aliasStored() = app.saltAccountService.getAlias() != null

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
