/*
 * Handles a failed download by deleting both temporary download files and then running the
 * callback, so the caller can carry on.
 */
package com.vk.ml

import core.utils.io.files.FileUtils

import io.reactivex.functions.Consumer

import java.io.File

internal class DownloadErrorHandler internal constructor(
        private val modelFile: File,
        private val metaFile: File,
        private val callback: () -> Unit
) : Consumer<Throwable> {

    fun onDownloadError(e: Throwable) {
        FileUtils.delete(modelFile)
        FileUtils.delete(metaFile)
        callback.invoke()
    }

    override fun accept(t: Throwable) {
        onDownloadError(t)
    }
}
