/*
 * Inflates view_recorder into this layout, exposes its camera PreviewView and forwards taps on the
 * record and gallery buttons to the settable callbacks, which do nothing while null. setRecording
 * only swaps the record icon between pause and play and keeps no state.
 */
package com.elbetro.app.videoeditor.recorder

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elbetro.app.R

/**
 * 自绘录制界面. */
class RecorderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    val preview: PreviewView

    private val recordButton: ImageButton
    private val galleryButton: ImageButton

    var onRecordClicked: (() -> Unit)? = null
    var onGalleryClicked: (() -> Unit)? = null

    init {
        inflate(context, R.layout.view_recorder, this)

        preview = findViewById(R.id.previewView)
        recordButton = findViewById(R.id.recordButton)
        galleryButton = findViewById(R.id.galleryButton)

        // The callbacks are read at tap time, so ones assigned after construction still take
        // effect.
        recordButton.setOnClickListener { onRecordClicked?.invoke() }
        galleryButton.setOnClickListener { onGalleryClicked?.invoke() }
    }

    fun setRecording(isRecording: Boolean) {
        recordButton.setImageResource(
            if (isRecording) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
    }
}
