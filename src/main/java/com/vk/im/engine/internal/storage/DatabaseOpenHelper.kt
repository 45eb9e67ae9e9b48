/*
 * Opens the messenger's SQLite database through requery's helper. A new file is set up by the
 * schema, and a file at an older DbSchema.VERSION goes through the migration. The migration gets
 * only the database and the schema, not the two version numbers.
 */
package com.vk.im.engine.internal.storage

import android.content.Context
import com.vk.im.engine.internal.storage.structure.DbMigration
import com.vk.im.engine.internal.storage.structure.DbSchema
import com.vk.im.engine.models.Member
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper

/** Creates the messenger's database with [dbSchema] and migrates it with [dbMigration]. */
class DatabaseOpenHelper(
    context: Context,
    dbFileName: String,
    private val dbSchema: DbSchema,
    private val dbMigration: DbMigration,
    member: Member
) : SQLiteOpenHelper(context, dbFileName, null, DbSchema.VERSION) {

    override fun onCreate(db: SQLiteDatabase) = dbSchema.setup(db)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = dbMigration.migrate(db, dbSchema)

    /**
     * Reading writableDatabase opens the file now, so any onCreate or onUpgrade runs on the
     * calling thread.
     */
    fun openDatabase() {
        writableDatabase
    }
}
