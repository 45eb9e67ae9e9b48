/*
 * Keeps one row per feature id, holding the model file's path, the meta text and the version of
 * each. getModel and getModels read rows back as MLModelDto. insertModel writes a whole row and
 * replaces any row with the same id, while updateModel and updateMeta change only the model half
 * or the meta half of an existing row.
 */
package com.vk.ml

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.utils.io.files.FileUtils
import java.io.File

/** The stored models, one row per feature id, in a database kept per signed-in account ([token]). */
class ModelsStorage(context: Context, token: String?) :
    SQLiteOpenHelper(context, "ml_models_${token?.hashCode() ?: 0}.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE models(feature_id INTEGER PRIMARY KEY, model_path TEXT NOT NULL, " +
                "model_version INTEGER NOT NULL, meta TEXT NOT NULL, meta_version INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns null when no row matches, and use closes the cursor either way.
     */
    fun getModel(featureId: Int): MLModelDto? =
        readableDatabase.rawQuery("SELECT * FROM models WHERE feature_id=?", arrayOf(featureId.toString()))
            .use { if (it.moveToFirst()) it.toDto() else null }

    /**
     * generateSequence stops at the first null, which comes when moveToNext runs out of rows, so
     * an empty table gives an empty list.
     */
    fun getModels(): List<MLModelDto> =
        readableDatabase.rawQuery("SELECT * FROM models", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toDto() else null }.toList()
        }

    /**
     * Returns the count of rows changed, which is 0 when the feature has no row, since update
     * never inserts one.
     */
    fun updateModel(featureId: Int, modelPath: String, modelVersion: Int): Int =
        update(featureId, ContentValues().apply {
            put("model_path", modelPath)
            put("model_version", modelVersion)
        })

    fun updateMeta(featureId: Int, meta: String, metaVersion: Int): Int =
        update(featureId, ContentValues().apply {
            put("meta", meta)
            put("meta_version", metaVersion)
        })

    /**
     * CONFLICT_REPLACE removes a row with the same feature_id before inserting. The call returns
     * the new row id, or -1 on failure.
     */
    fun insertModel(dto: MLModelDto): Long =
        writableDatabase.insertWithOnConflict("models", null, ContentValues().apply {
            put("feature_id", dto.featureId)
            put("model_path", dto.modelPath)
            put("model_version", dto.modelVersion)
            put("meta", dto.meta)
            put("meta_version", dto.metaVersion)
        }, SQLiteDatabase.CONFLICT_REPLACE)

    /** Removes the feature's row and, with [deleteFile], its model file. */
    fun removeModel(featureId: Int, deleteFile: Boolean) {
        // The row is read first because the file path is kept only there. With no row, nothing is
        // deleted, not even a file.
        val model = getModel(featureId) ?: return
        writableDatabase.delete("models", "feature_id=?", arrayOf(featureId.toString()))
        if (deleteFile) {
            FileUtils.delete(File(model.modelPath))
        }
    }

    private fun update(featureId: Int, values: ContentValues): Int =
        writableDatabase.update("models", values, "feature_id=?", arrayOf(featureId.toString()))

    private fun Cursor.toDto() = MLModelDto(
        getInt(getColumnIndexOrThrow("feature_id")),
        getString(getColumnIndexOrThrow("model_path")),
        getInt(getColumnIndexOrThrow("model_version")),
        getString(getColumnIndexOrThrow("meta")),
        getInt(getColumnIndexOrThrow("meta_version"))
    )
}
