package core.utils.io.files

import android.os.Environment
import com.vk.core.util.AppContextHolder
import java.io.File
import java.util.zip.ZipInputStream

/** File helpers: the app's folders on external storage, reading, deleting and unzipping. */
object FileUtils {

    /** The app's hidden folder on external storage, made when it can be. */
    fun getExternalHiddenDir(): File =
        File(Environment.getExternalStorageDirectory(), "." + AppContextHolder.context.packageName).apply { mkdirs() }

    /** Where the downloaded ML models are kept. */
    fun getModelsDir(): File = File(getExternalHiddenDir(), "models").apply { mkdirs() }

    fun readText(file: File): String = file.readText()

    fun delete(file: File) {
        file.delete()
    }

    /**
     * Unpacks [zip] into [dir] and returns the names of the files written, in the zip's order. Without [keepFolders]
     * every entry lands right in [dir] under its file name.
     */
    fun unzip(dir: File, zip: File, keepFolders: Boolean): List<String> {
        val names = ArrayList<String>()
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                if (entry.isDirectory) continue
                val name = if (keepFolders) entry.name else File(entry.name).name
                val file = File(dir, name)
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
                names.add(name)
            }
        }
        return names
    }
}
