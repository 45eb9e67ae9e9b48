/*
 * Acts as the single entry point to one SQLite database file for the messaging engine. It opens
 * the database through an open helper and wraps it in one shared environment. Per-domain storage
 * managers built on that environment are each created on first request. Opening the writable
 * database also attaches a row-change observer, which reports messages-table row ids to the
 * supplied StorageChangesListener. Construction itself never touches the database; the first call
 * that reads sqliteDb opens it, whether directly or through any manager.
 */
package com.vk.im.engine.internal.storage

import android.content.Context
import android.text.TextUtils
import com.vk.im.engine.internal.storage.delegates.account.AccountStorageManager
import com.vk.im.engine.internal.storage.delegates.android_contacts.AndroidContactsStorageManager
import com.vk.im.engine.internal.storage.delegates.buttons.ButtonsStorageManager
import com.vk.im.engine.internal.storage.delegates.contacts.ContactsStorageManager
import com.vk.im.engine.internal.storage.delegates.dialogs.DialogThemeStorage
import com.vk.im.engine.internal.storage.delegates.dialogs.DialogsStorageManager
import com.vk.im.engine.internal.storage.delegates.emails.EmailsStorageManager
import com.vk.im.engine.internal.storage.delegates.groups.GroupsStorageManager
import com.vk.im.engine.internal.storage.delegates.key_value.KeyValueStorageManager
import com.vk.im.engine.internal.storage.delegates.messages.MsgStorageManager
import com.vk.im.engine.internal.storage.delegates.search.SearchStorageManager
import com.vk.im.engine.internal.storage.delegates.system.SystemStorageManager
import com.vk.im.engine.internal.storage.delegates.upload.UploadStorageManager
import com.vk.im.engine.internal.storage.delegates.users.UsersStorageManager
import com.vk.im.engine.internal.storage.structure.DbMigration
import com.vk.im.engine.internal.storage.structure.DbSchema
import com.vk.im.engine.themes.DialogThemesProvider
import com.vk.im.engine.models.Member
import com.vk.im.engine.utils.collection.toIntCollection
import com.vk.libsqliteext.loadCustomSqliteExtensions
import com.vk.sqliteext.observer.SQLiteContentChangesListener
import com.vk.sqliteext.observer.addChangesListener
import com.vk.sqliteext.observer.removeChangesListener
import io.requery.android.database.sqlite.SQLiteDatabase

class StorageManager(private val context: Context,
                     private val dbFileName: String,
                     private val dbSchema: DbSchema,
                     private val dbMigration: DbMigration,
                     member: Member,
                     dialogThemesProviders: List<DialogThemesProvider>,
                     private val storageChangesListener: StorageChangesListener,
                     triggerFactory: StorageTriggerFactory) {

    /**
     * The open helper is constructed on first access, so nothing touches the database until it is
     * first needed. The SQLite extensions and the row-change observer need no native library.
     */
    private val sqliteDbOpenHelper: DatabaseOpenHelper by lazy {
        DatabaseOpenHelper(context, dbFileName, dbSchema, dbMigration, member)
    }
    /**
     * Opening and attaching the observer happen together, so every path that reaches the database
     * through this property is observed from its first statement.
     */
    private val sqliteDb: SQLiteDatabase by lazy {
        val db = sqliteDbOpenHelper.writableDatabase
        db.addChangesListener(contentChangesListener)
        db
    }
    /**
     * This is a plain property assigned during construction, while the lazy body above runs only
     * on later access, so the listener already exists when it is attached despite being declared
     * below.
     */
    private val contentChangesListener = ChangesListener()
    /**
     * Built once and shared by every manager below, so all of them work on the same connection and
     * the same trigger factory.
     */
    private val cacheEnvironment: StorageEnvironmentImpl by lazy {
        StorageEnvironmentImpl(this, sqliteDb, triggerFactory)
    }

    private val dialogThemesStorage: DialogThemeStorage by lazy { DialogThemeStorage(cacheEnvironment, dialogThemesProviders) }
    private val accountStorageManager: AccountStorageManager by lazy { AccountStorageManager(cacheEnvironment) }
    private val dialogsManager: DialogsStorageManager by lazy { DialogsStorageManager(cacheEnvironment) }
    private val emailsStorageManager: EmailsStorageManager by lazy { EmailsStorageManager(cacheEnvironment) }
    private val groupsStorageManager: GroupsStorageManager by lazy { GroupsStorageManager(cacheEnvironment) }
    private val msgsManager: MsgStorageManager by lazy { MsgStorageManager(cacheEnvironment) }
    private val systemStorageManager: SystemStorageManager by lazy { SystemStorageManager(cacheEnvironment) }
    private val uploadStorageManager: UploadStorageManager by lazy { UploadStorageManager(cacheEnvironment) }
    private val usersStorageManager: UsersStorageManager by lazy { UsersStorageManager(cacheEnvironment) }
    private val keyValueStorageManager: KeyValueStorageManager by lazy { KeyValueStorageManager(cacheEnvironment) }
    private val searchStorageManager: SearchStorageManager by lazy { SearchStorageManager(cacheEnvironment) }
    private val contactsStorageManager: ContactsStorageManager by lazy { ContactsStorageManager(cacheEnvironment) }
    private val androidContactsStorageManager: AndroidContactsStorageManager by lazy { AndroidContactsStorageManager(cacheEnvironment) }
    private val buttonsStorageManager: ButtonsStorageManager by lazy { ButtonsStorageManager(cacheEnvironment) }

    /**
     * The parameter type is non-null, so only an empty string fails here; a name of spaces passes.
     * The check runs before any lazy value, so a bad name fails at construction rather than at
     * first database use.
     */
    init {
        if (TextUtils.isEmpty(dbFileName)) {
            throw IllegalArgumentException("dbFileName is null or empty. Given: $dbFileName")
        }
    }

    fun accountStorageManager(): AccountStorageManager = accountStorageManager

    /**
     * The block receives this manager so it can reach any storage inside the same transaction. If
     * the block throws, setTransactionSuccessful is skipped and endTransaction in the finally
     * rolls the work back while the exception propagates. The deferred mode means the transaction
     * starts without taking a database lock up front.
     */
    fun <Result> transaction(block: (StorageManager) -> Result): Result {
        sqliteDb.beginTransactionDeferred()
        try {
            val result = block.invoke(this@StorageManager)
            sqliteDb.setTransactionSuccessful()
            return result
        } finally {
            sqliteDb.endTransaction()
        }
    }

    fun androidContactsStorageManager(): AndroidContactsStorageManager = androidContactsStorageManager

    fun buttonsStorageManager(): ButtonsStorageManager = buttonsStorageManager

    /**
     * Goes to the helper directly, not through sqliteDb, so this call alone does not attach the
     * change observer.
     */
    fun openDatabase() = sqliteDbOpenHelper.openDatabase()

    fun contactsStorageManager(): ContactsStorageManager = contactsStorageManager

    fun dialogs(): DialogsStorageManager = dialogsManager

    /**
     * Creates the dialogs manager first if nothing has requested it yet.
     */
    fun pinned(): DialogsStorageManager.Pinned = dialogsManager.pinned()

    fun emailsStorageManager(): EmailsStorageManager = emailsStorageManager

    fun groupsStorageManager(): GroupsStorageManager = groupsStorageManager

    fun keyValueStorageManager(): KeyValueStorageManager = keyValueStorageManager

    fun messages(): MsgStorageManager = msgsManager

    /**
     * Returns the same instance as messages(); likewise getMetaStorage() and
     * systemStorageManager() share one instance.
     */
    fun getMessagesStorage(): MsgStorageManager = msgsManager

    fun getMetaStorage(): SystemStorageManager = systemStorageManager

    /**
     * Reading sqliteDb here opens the database if needed. The extensions are loaded on that
     * connection before dbSchema.setup runs on it.
     */
    fun upgradeSchema() {
        sqliteDb.loadCustomSqliteExtensions()
        dbSchema.setup(sqliteDb)
    }

    /**
     * Reading sqliteDb forces the lazy open, so closing a manager that never used the database
     * first opens it, then detaches the observer and closes the helper.
     */
    fun close() {
        sqliteDb.removeChangesListener(contentChangesListener)
        sqliteDbOpenHelper.close()
    }

    fun searchStorageManager(): SearchStorageManager = searchStorageManager

    fun systemStorageManager(): SystemStorageManager = systemStorageManager

    fun dialogThemesStorage(): DialogThemeStorage = dialogThemesStorage

    fun uploadStorageManager(): UploadStorageManager = uploadStorageManager

    fun usersStorageManager(): UsersStorageManager = usersStorageManager

    /**
     * An inner class, so it can reach the outer instance's storageChangesListener.
     */
    private inner class ChangesListener : SQLiteContentChangesListener {

        override fun onChanges(tableName: String, createdRowIds: Collection<Long>, updatedRowIds: Collection<Long>, deletedRowIds: Collection<Long>) {
            // Only changes of the messages table are forwarded
            if (tableName == "messages") {
                // For example, inserting message rows 5 and 6 arrives as created ids [5, 6] with
                // empty updated and deleted collections, each turned from Long ids into an int
                // collection.
                storageChangesListener.onMessagesChanged(createdRowIds.toIntCollection(), updatedRowIds.toIntCollection(), deletedRowIds.toIntCollection())
            }
        }

    }

}
