package com.vk.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The progress of an upload; activated, it shows that the upload failed. */
class UploadProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
