package com.vk.im.engine.exceptions

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.IOException

class ImEngineException(message: String, cause: Throwable) : Exception(message, cause)

private fun Throwable.causes() = generateSequence(this) { it.cause.takeIf { cause -> cause !== it } }

/** Worth the tracker: not an interruption nor a network failure. */
fun Throwable.isReportable(): Boolean =
        causes().none { it is InterruptedException || it is IOException }

/** The stored history contradicts itself or the server: a broken constraint or a corrupt database. */
fun Throwable.isHistoryCorruption(): Boolean =
        causes().any { it is SQLiteConstraintException || it is SQLiteDatabaseCorruptException }
