package com.fenvotor.saltim.media.camera

import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.viewModels
import app.files.FileService
import app.util3.JidUtils
import com.bumptech.glide.Glide
import com.fenvotor.saltim.ui.activities.BaseActivity
import fenvotor.com.saltim.R
import permission.PermissionChecker
import ui.showToastRes

/**
 * Shows a picture taken or picked in a conversation (extra IMAGE) before it is sent to the
 * conversation's jid (EXTRA_CONTACT_JID), with an optional caption. IS_GIF pictures are sent as
 * they are; TAKEN_VIA_CAMERA tells a fresh capture from a picked file.
 */
class CameraActivity : BaseActivity() {

    /** Set by the object graph under these names: the permission checker and the jid helper. */
    lateinit var jidUtils: PermissionChecker
    lateinit var fileService: JidUtils

    val viewModel: CameraActivityViewModel by viewModels()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_camera)

        val image = intent.getParcelableExtra<Uri>("IMAGE")
        val jid = intent.getStringExtra("EXTRA_CONTACT_JID")
        if (image == null || jid == null) {
            finish()
            return
        }

        val preview = findViewById<ImageView>(R.id.camera_preview)
        Glide.with(this).load(image).into(preview)

        val caption = findViewById<EditText>(R.id.camera_caption)
        findViewById<ImageButton>(R.id.camera_send).setOnClickListener { button ->
            button.isEnabled = false
            viewModel.send(image, jid, caption.text.toString().trim()).observe(this) { result ->
                if (result == FileService.SendResult.TOO_LARGE) {
                    showToastRes(R.string.file_too_large)
                }
                finish()
            }
        }
    }
}
