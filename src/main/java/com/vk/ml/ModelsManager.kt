/*
 * Keeps the on-device ML models in step with the list the server reports. init must run first to
 * open storage. requestModels then fetches the remote list, and syncModelList removes stored
 * models the server no longer lists and queues a download for each model whose model or meta
 * version differs. The queue is drained one entry at a time, and each download's callback starts
 * the next one.
 */
package com.vk.ml

import android.annotation.SuppressLint
import android.content.Context

import core.utils.io.files.FileUtils

import com.vk.core.network.RxFileDownloader
import com.vk.core.util.RxUtil
import com.vk.log.L
import com.vk.ml.model.provider.ModelDtoProvider

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.util.LinkedList

class ModelsManager : ModelDtoProvider {

    private val modelsDir: File = FileUtils.getModelsDir()

    private var storage: ModelsStorage? = null

    /**
     * Queue of (remote model, download type) pairs; startDownloads takes entries from the head.
     */
    private val pendingDownloads = LinkedList<Pair<RemoteMLModelDto, Int>>()

    /**
     * Set once the model list has been handled or updating was skipped; isReady also needs
     * storage.
     */
    private var initialized: Boolean = false

    fun init(context: Context, token: String?) {
        storage = ModelsStorage(context.applicationContext, token)
    }

    /**
     * Looks models up by feature ordinal, the same key that downloads store under. Returns null
     * until init has run.
     */
    override fun getModelDto(feature: MLFeatures.MLFeature): MLModelDto? = storage?.getModel(feature.ordinal)

    @SuppressLint("CheckResult")
    fun requestModels(isUpdateManualEnabled: Boolean) {
        // Without the external hidden directory nothing happens, initialized stays false, and so
        // isReady stays false.
        if (!hasExternalHiddenDir()) {
            return
        }

        // With manual update turned off, the manager counts as ready without contacting the
        // server.
        if (!isUpdateManualEnabled) {
            initialized = true
            return
        }

        // Asks about every known feature by its lowercased name. initialized is only set if the
        // request succeeds.
        GetModelsRequest(features.map { feature -> feature.toString().toLowerCase() }, 1).toObservable()
                .subscribe(Consumer<List<RemoteMLModelDto>> { models ->
                    initialized = true
                    syncModelList(models)
                }, RxUtil.errorConsumer())
    }

    val isReady: Boolean
        get() = initialized && storage != null


    @SuppressLint("CheckResult")
    private fun downloadModel(remoteModel: RemoteMLModelDto, callback: () -> Unit, type: Int) {
        val id = remoteModel.feature.ordinal
        val feature = remoteModel.feature.toString().toLowerCase()
        val modelFile = File(FileUtils.getModelsDir(), "$feature-model.tmp")
        val metaFile = File(FileUtils.getModelsDir(), "$feature-meta.tmp")

        // TYPE_MODEL stores only the model path and version, and TYPE_META stores the text of the
        // unpacked meta file. TYPE_MODEL_META waits for both downloads through zip and inserts a
        // full record.
        val modelDownloadObservable: Observable<*> = when (type) {
            TYPE_MODEL -> downloadUnzipped(remoteModel.modelUrl, modelFile).map(Function<File, Int?> { modelFile ->
                storage?.updateModel(id, modelFile.absolutePath, remoteModel.modelVersion)
            })
            TYPE_META -> downloadUnzipped(remoteModel.metaUrl, metaFile).map(Function<File, Int?> { metaFile ->
                val metaString = FileUtils.readText(metaFile)
                storage?.updateMeta(id, metaString, remoteModel.metaVersion)
            })
            TYPE_MODEL_META -> Observable.zip(
                    downloadUnzipped(remoteModel.modelUrl, modelFile),
                    downloadUnzipped(remoteModel.metaUrl, metaFile),
                    BiFunction<File, File, Pair<File, File>> { model, meta -> Pair(model, meta) }
            ).map(Function<Pair<File, File>, Long?> { modelAndMetaFiles ->
                val modelFile = modelAndMetaFiles.first
                val metaFile = modelAndMetaFiles.second
                val metaString = FileUtils.readText(metaFile)
                val dto = MLModelDto(id, modelFile.absolutePath, remoteModel.modelVersion, metaString, remoteModel.metaVersion)
                // The record already holds the meta text, so the unpacked meta file is no longer
                // needed.
                FileUtils.delete(metaFile)
                storage?.insertModel(dto)
            })

            else -> throw IllegalArgumentException("Wrong download type: $type")
        }

        // Success and error both move to the main thread and run the callback, so the queue
        // continues either way.
        modelDownloadObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompletionConsumer(callback), DownloadErrorHandler(modelFile, metaFile, callback))
    }

    private fun downloadUnzipped(url: String, file: File): Observable<File> {
        return RxFileDownloader.download(url, file)
                .filter(downloadFilter)
                .map(unzipFileMapper)
                // A dropped answer ends as an error, so its temp files go and the queue moves on.
                .singleOrError().toObservable()
    }

    private fun syncModelList(list: List<RemoteMLModelDto>) {
        val storedModelsList = storage?.getModels() ?: emptyList()

        // Stored models whose feature is missing from the server list are removed.
        for (oldModel in storedModelsList) {
            if (list.none { it.feature.ordinal == oldModel.featureId }) {
                storage?.removeModel(oldModel.featureId, true)
            }
        }

        for (remoteModel in list) {
            val storedModel = storedModelsList.find { it.featureId == remoteModel.feature.ordinal }
            val modelPath = storedModel?.modelPath ?: ""
            // A stored model version only counts while its file is still on disk
            val storedModelVersion: Int = if (File(modelPath).exists() && storedModel != null) storedModel.modelVersion else 0
            val storedMetaVersion: Int = storedModel?.metaVersion ?: 0

            // Any difference triggers a download, not only a higher version. For example, stored
            // model 3 with its file present and stored meta 2, against remote model 3 and meta 5,
            // gives TYPE_META. If the file were missing, the stored model would read as 0 and both
            // would be fetched.
            val downloadType = when {
                remoteModel.modelVersion != storedModelVersion && remoteModel.metaVersion != storedMetaVersion -> TYPE_MODEL_META
                remoteModel.modelVersion != storedModelVersion -> TYPE_MODEL
                remoteModel.metaVersion != storedMetaVersion -> TYPE_META
                else -> -1
            }
            // -1 means nothing changed; all the type constants are non-negative.
            if (downloadType >= 0) {
                pendingDownloads.add(Pair(remoteModel, downloadType))
            }
        }

        startDownloads()
    }

    private fun hasExternalHiddenDir(): Boolean {
        return FileUtils.getExternalHiddenDir().exists()
    }

    /**
     * Runs one download at a time by passing itself as the callback, and stops once the queue is
     * empty.
     */
    private fun startDownloads() {
        if (pendingDownloads.isEmpty()) {
            return
        }
        val next = pendingDownloads.pollFirst()
        downloadModel(next.first, {
            startDownloads()
        }, next.second)
    }

    private val unzipFileMapper = object : Function<RxFileDownloader.DownloadResult, File> {
        override fun apply(r: RxFileDownloader.DownloadResult): File {
            // Unpacks the archive into the models directory, keeps only the first extracted entry
            // and deletes the archive. An archive with no entries makes the index throw, which
            // sends the download to the error handler.
            val outputFiles = FileUtils.unzip(modelsDir, r.file, false)
            val file = File(modelsDir, outputFiles[0])
            FileUtils.delete(r.file)
            return file
        }
    }

    private val downloadFilter = object : Predicate<RxFileDownloader.DownloadResult> {
        override fun test(r: RxFileDownloader.DownloadResult): Boolean {
            // Any status other than 200 is logged and filtered out.
            if (r.responseCode != 200) {
                L.warning("RxFileDownloader not OK response: " + r.responseCode)
                return false
            }
            return true
        }
    }

    companion object {

        private val TYPE_MODEL = 1
        private val TYPE_META = 2
        private val TYPE_MODEL_META = 0

        /**
         * All features in declaration order; requestModels asks the server about every one of
         * them.
         */
        private val features = MLFeatures.MLFeature.values().asList()
    }
}
