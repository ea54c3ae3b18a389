/*
 * Activity helpers that crop a picked image, register camera and content-picker launchers, show
 * short toasts and cancel notifications.
 */
package ui

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.yalantis.ucrop.UCrop
import fenvotor.com.saltim.R

fun Activity.cropImage(
    srcUri: Uri,
    uri: Uri,
) {
    // Forces a square crop and caps the output at 640 by 640 pixels.
    val uCrop =
        UCrop.of(srcUri, uri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(640, 640)
    val options = UCrop.Options()
    options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
    options.setToolbarColor(resolveThemeColor(R.attr.primaryItemColor, R.color.primary))
    options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white))
    options.setStatusBarColor(resolveThemeColor(R.attr.primaryItemColor, R.color.primary))
    options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.accent))
    // start(this) opens the crop screen for a result, so the cropped image written to uri comes
    // back through this activity's onActivityResult.
    uCrop.withOptions(options)
        .start(this)
}

fun ComponentActivity.registerTakePicture(onResult: (succeeded: Boolean) -> Unit): ActivityResultLauncher<Uri> {
    // The Activity Result API needs this registration before the activity reaches STARTED. The
    // launcher takes the Uri the photo is written to and reports whether a picture was saved.
    return registerForActivityResult(ActivityResultContracts.TakePicture()) { result ->
        onResult(result)
    }
}

fun ComponentActivity.registerGetContent(onResult: (uri: Uri?) -> Unit): ActivityResultLauncher<String> {
    // The launcher's input is a MIME type filter, and onResult gets null when the user backs out
    // without choosing.
    return registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onResult(uri)
    }
}

fun Activity.showToastRes(
    @StringRes resId: Int,
) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Activity.showToast(string: String?) {
    Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
}

/**
 * Removes the app's notification with this id, e.g. that of a conversation being opened.
 */
fun Activity.cancelNotification(id: Int) {
    // Cancels only a notification posted with this id and no tag.
    NotificationManagerCompat.from(this).cancel(id)
}
