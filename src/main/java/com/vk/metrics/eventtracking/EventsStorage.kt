/*
 * Records tracked events in a local SQLite database and decides, for each event, whether it was
 * already stored for the current user within a scope: ever, the same app hash, the same session,
 * or since the start of the current day. Each public log method posts a check to the executor
 * through logIfPermitted. If the matching compiled SELECT finds no row, the event is inserted and
 * the callback runs inside that same task. The database, session row, statements and hash are
 * created lazily on first use. The init block queues the first task, which creates the session row
 * and deletes events older than two days.
 */
package com.vk.metrics.eventtracking

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteStatement
import android.os.Build
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * This class is used for interacting with SQLite database
 * that contains information about logged events
 *
 * @property context An [android.content.Context] instance
 * required for opening the database
 * @property userId Current user VK ID
 * @property appVersion App version string. Combined with the device build fingerprint
 * and hashed, it is used for grouping events by app version
 * @property executor An instance of [java.util.concurrent.Executor]
 * on which the database operations are performed
 */
@SuppressLint("StaticFieldLeak")
internal class EventsStorage(
    context: Context,
    userId: Int,
    private val appVersion: String,
    private val executor: Executor
) {
    /**
     * Volatile because it is set on the calling thread but read by executor tasks; each check and
     * insert uses the value current when the task runs.
     */
    @Volatile
    var userId: Long = 0

    private val openHelper by lazy { DatabaseOpenHelper.open(context.applicationContext) }

    private val db by lazy {
        openHelper.writableDatabase
    }

    /**
     * Row id returned by inserting a new row into sessions, so each EventsStorage instance gets
     * its own session id for the session checks and inserted rows.
     */
    private val sessionId by lazy {
        db.compileStatement(
            "INSERT INTO sessions(session_id) VALUES(NULL)"
        ).executeInsert()
    }


    /**
     * Compiled once and reused; every caller clears and rebinds all parameters before querying,
     * and all queries run inside executor tasks.
     */
    private val containsEventName by lazy {
        db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=?")
    }

    private val containsEventNameForVersion by lazy {
        db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND app_hash=?")
    }

    private val containsEventNameForSession by lazy {
        db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND session_id=?")
    }

    private val containsEventNameForDate by lazy {
        db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND date>=?")
    }

    /**
     * Hash of the version and build fingerprint joined by an underscore; it is null if MD5 is
     * unavailable, and that null is what gets stored in app_hash.
     */
    private val appHash by lazy {
        md5("${appVersion}_${Build.FINGERPRINT}")
    }


    /**
     * The date stored here is the insert time, which the day check and the two-day cleanup compare
     * against.
     */
    private fun Event.toContentValues() = ContentValues(3).apply {
        put("event_name", name)
        put("app_hash", appHash)
        put("session_id", sessionId)
        put("date", currentTime())
        put("user_id", userId)
    }

    /**
     * Returns the lowercase hex MD5 digest of [value], padded with leading zeros
     * to 32 characters, or null if MD5 is not available
     */
    private fun md5(value: String): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            // Signum 1 keeps the number positive, and toString(16) drops leading zero nibbles, so
            // a digest starting 0x0f yields 31 characters and the loop adds one "0".
            var hash = BigInteger(1, digest.digest(value.toByteArray(Charsets.UTF_8))).toString(16)
            while (hash.length < 32) {
                hash = "0$hash"
            }
            hash
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    /**
     * Returns true when the statement yields no row or a null value
     */
    private fun isEmptyResult(statement: SQLiteStatement): Boolean {
        val result = try {
            statement.simpleQueryForString()
        } catch (e: SQLiteDoneException) {
            return true
        }
        return result == null
    }

    fun logOnce(event: Event, onLogged: () -> Unit) =
        logIfPermitted(event, onLogged) {
            containsEventName.let {
                it.clearBindings()
                it.bindString(1, event.name)
                it.bindLong(2, userId)
                isEmptyResult(it)
            }
        }

    fun logOncePerDay(event: Event, onLogged: () -> Unit) {
        // Computed on the calling thread at call time, not when the task runs; a call at 15:30
        // binds that day's 00:00 in millis, so any earlier row dated from midnight on blocks the
        // insert.
        val dayStartTime = startOfDay(currentTime())
        logIfPermitted(event, onLogged) {
            containsEventNameForDate.let {
                it.clearBindings()
                it.bindString(1, event.name)
                it.bindLong(2, userId)
                it.bindLong(3, dayStartTime)
                isEmptyResult(it)
            }
        }
    }

    fun logOncePerSession(event: Event, onLogged: () -> Unit) =
        logIfPermitted(event, onLogged) {
            containsEventNameForSession.let {
                it.clearBindings()
                it.bindString(1, event.name)
                it.bindLong(2, userId)
                it.bindLong(3, sessionId)
                isEmptyResult(it)
            }
        }

    fun logOncePerVersion(event: Event, onLogged: () -> Unit) =
        logIfPermitted(event, onLogged) {
            containsEventNameForVersion.let {
                it.clearBindings()
                it.bindString(1, event.name)
                it.bindLong(2, userId)
                it.bindString(3, appHash)
                isEmptyResult(it)
            }
        }

    /**
     * The check and insert share one executor task, so with a serial executor two calls for the
     * same event cannot both pass; onLogged runs after the insert call, on the executor thread.
     */
    private fun logIfPermitted(event: Event, onLogged: () -> Unit, predicate: () -> Boolean) {
        executor.execute {
            if (predicate()) {
                db.insert("events", null, event.toContentValues())
                onLogged()
            }
        }
    }

    init {
        this.userId = userId.toLong()
        executor.execute {
            // Touched only to force the session row to exist before any later task.
            sessionId
            val currentTime = currentTime()
            val expirationTimeIncrement = TimeUnit.DAYS.toMillis(2)
            val deleteOutdatedSessions =
                "DELETE FROM events WHERE date < ${currentTime - expirationTimeIncrement}"
            db.execSQL(deleteOutdatedSessions)
        }
    }
}

private fun currentTime() = System.currentTimeMillis()

/**
 * Truncates to local midnight in the default time zone of Calendar.getInstance().
 */
private fun startOfDay(datetime: Long) =
    Calendar.getInstance().apply {
        this.timeInMillis = datetime
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
