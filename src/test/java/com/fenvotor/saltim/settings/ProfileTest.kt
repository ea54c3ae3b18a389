package com.fenvotor.saltim.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.avatars.data.getAvatarUrl
import app.gallery.ProfileSettingsFragment
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.testing.OpensJavaIo
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import fenvotor.com.saltim.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Issue 38: the profile screen and the own avatar (picked or taken, cropped, uploaded, deleted). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun avatarOption(screen: Activity, which: Int) {
        screen.findViewById<android.view.View>(R.id.edit_avatar).performClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        options.listView.performItemClick(null, which, which.toLong())
        Screens.settle()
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
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        avatarOption(screen, 1)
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        avatarOption(screen, 0)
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
