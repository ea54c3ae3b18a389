/*
 * Builds a plain-text report of every encoder in the platform's regular codec list and shows it in
 * one TextView under a back-enabled toolbar titled "Encoders". For each encoder it lists the name
 * and each supported MIME type, and adds bitrate range, maximum input channels and sample rates
 * for audio types.
 */
package com.fenvotor.saltim.ui.activities

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R

class AudioCapabilitiesActivity : BaseActivity() {
    lateinit var text : TextView
    lateinit var innerToolbar : Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.getInstance()
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout and toolbar use it.
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_capabilities)

        innerToolbar = findViewById(R.id.toolbar_inner)
        text = findViewById(R.id.text)

        setSupportActionBar(innerToolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(true)
            it.title = "Encoders"
        }

        val txt = StringBuilder()
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                44100,
                1))
        // REGULAR_CODECS excludes codecs usable only for tunneled or secure playback; filtering on
        // isEncoder drops decoders, and four blank lines separate each encoder's block.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }.forEach { mci ->
            txt.append("\n\n\n\nEncoder: ").append(mci.name).append("\nSupported Types: ")
            mci.supportedTypes.forEach { mime ->
                txt
                        .append(mime).append("\n")
                        .let {
                            // audioCapabilities is null for non-audio types such as video, so
                            // those types show only their MIME line; an empty or null sample-rate
                            // array appends an empty string.
                            mci.getCapabilitiesForType(mime).audioCapabilities?.let { ac ->
                                it.append("Capabilities: \nbitrate range: ").append(ac.bitrateRange)
                                        .append("\nMax input channel count: ").append(ac.maxInputChannelCount)
                                        .append("\nSupported sample rates: ").append(ac.supportedSampleRates?.takeIf { it.isNotEmpty() }
                                                ?.let { ac.supportedSampleRates.joinTo(StringBuilder(""), ",").append("") } ?: "")
                            }
                        }
            }
        }

        // The whole report is built first and set in one assignment, so the view is updated once.
        text.text = txt.toString()
    }

    override fun onConnectionEstablished() {}
    override fun onConnectionLost() {}
}
