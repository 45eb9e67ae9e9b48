/*
 * Robolectric tests that drive the engine singleton and its storage directly. Commands are
 * submitted with and without a queue, and merge tasks run over seeded messages and dialogs.
 * Results are checked through storage reads and through the event stream. The events list is
 * filled by a subscription made when the test instance is built, so it holds only events from that
 * point on. weights() and changes() turn storage and events into plain lists for assertEquals.
 */
package com.vk.im.engine

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.Event
import com.vk.im.engine.events.OnHistoryCorruptionDetectedEvent
import com.vk.im.engine.events.OnMsgsChangedEvent
import com.vk.im.engine.internal.merge.dialogs.DialogsHistoryMergeTask
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.internal.merge.messages.MsgDeleteMergeTask
import com.vk.im.engine.internal.merge.messages.MsgHistoryFromServerMergeTask
import com.vk.im.engine.internal.merge.messages.MsgUpdateFromServerMergeTask
import com.vk.im.engine.internal.storage.delegates.messages.MsgRangeArgs
import com.vk.im.engine.internal.storage.models.DialogsHistoryMetaStorageModel
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.contacts.Contact
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/** The messenger engine as the Application creates it: its commands, storage and merge tasks. */
@RunWith(RobolectricTestRunner::class)
class ImEngineTest {
    private val engine = ImEngine.instance
    private val storage = engine.storage()
    /**
     * Events can arrive from pool threads while the test reads the list, so it uses a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Event>().also { list -> engine.observeEvents().subscribe { list.add(it) } }

    /**
     * A command whose body is the lambda. With a null queue name it runs without a queue, and the
     * test at 241 expects that to be a pool thread.
     */
    private class Cmd<V>(override val queueName: String? = null, val block: () -> V) : ImEngineCmd<V>() {
        override fun onExecute(env: ImEnvironment): V = block()
    }

    /**
     * The weight defaults to the vkId, so msg(1, 10) has weight 1 in dialog 10, synced.
     */
    private fun msg(vkId: Int, dialogId: Int, weight: Long = vkId.toLong(), state: MsgSyncState = MsgSyncState.DONE) = Msg().apply {
        this.vkId = vkId
        this.dialogId = dialogId
        this.weight = Weight(weight)
        syncState = state
    }

    /**
     * All the messages go in one transaction, so they produce a single change event.
     */
    private fun put(vararg msgs: Msg) = storage.transaction { it.messages().putMessages(msgs.toList()) }

    private fun weights(dialogId: Int) = storage.messages().run {
        // Walks the history forward from Weight.start(), asking each time for the nearest entry
        // after the last weight, and stops at the first null. For entries 10, 30 and 50 it gives
        // [10, 30, 50].
        generateSequence(getNearestHistoryEntries(dialogId, Weight.start()).after) { getNearestHistoryEntries(dialogId, it.weight).after }
                .map { it.weight.value }.toList()
    }

    /**
     * Each change event becomes [created, updated, deleted] local ids, so a whole event sequence
     * compares with one assertEquals.
     */
    private fun changes() = events.filterIsInstance<OnMsgsChangedEvent>().map { listOf(it.created.toList(), it.updated.toList(), it.deleted.toList()) }

    @Test
    fun commandsRunOnTheCallersThreadOrTheirQueue() {
        // Submitting with a caller runs the command on the calling thread and returns its value,
        // not a future.
        assertEquals(Thread.currentThread().name, engine.submit(this, Cmd { Thread.currentThread().name }))
        val order = CopyOnWriteArrayList<String>()
        // Five commands on the same named queue are expected to run in submit order, on a thread
        // named after the queue.
        val futures = (0 until 5).map { i -> engine.submit(Cmd("queue") { order.add("$i ${Thread.currentThread().name}") }) }
        futures.forEach { it.get() }
        assertEquals((0 until 5).map { "$it queue" }, order)
        assertTrue(engine.submit(Cmd { Thread.currentThread().name }).get().startsWith("im-tasks-pool-thread-"))
    }

    @Test
    fun aFailingCommandGetsItsCauseAndReportsHistoryCorruption() {
        // A constraint failure is what the engine is expected to treat as history corruption.
        val corruption = SQLiteConstraintException("UNIQUE constraint failed")
        val cmd = Cmd<Unit>("queue") { throw corruption }
        try {
            engine.submit(cmd).get()
            fail()
        } catch (e: ExecutionException) {
            assertSame(corruption, e.cause)
        }
        // Expects the exception's cause to be the very object that the command's cause producer
        // gives.
        assertSame(cmd.getCauseProducer()!!.produceCause(), corruption.cause)
        // Exactly one event is expected, and it carries the failed exception.
        val event = events.single() as OnHistoryCorruptionDetectedEvent
        assertSame(corruption, event.cause!!.produceCause())

        val ioError = IOException("offline")
        try {
            // On the caller's thread the IOException comes back unwrapped, and the event count
            // stays at 1, so no corruption is reported.
            engine.submit(this, Cmd { throw ioError })
            fail()
        } catch (e: IOException) {
            assertSame(ioError, e)
        }
        assertEquals(1, events.size)
    }

    @Test
    fun shutdownStopsThePools() {
        // The latch makes sure the command is already running when the executor shuts down, so the
        // future fails with an interrupt rather than never starting.
        val started = CountDownLatch(1)
        val future = engine.submit(Cmd("queue") { started.countDown(); Thread.sleep(60_000) })
        started.await()
        engine.executor.shutdown()
        try {
            future.get()
            fail()
        } catch (e: ExecutionException) {
            assertTrue(e.cause is InterruptedException)
        }
        // After the shutdown a new command is still expected to run.
        assertEquals(1, engine.submit(Cmd { 1 }).get())
    }

    @Test
    fun storageReportsTheChangedMessageRows() {
        val a = msg(1, 10)
        val b = msg(2, 10)
        put(a, b)
        storage.transaction { it.messages().updateMessages(listOf(a.apply { time = 5 })) }
        storage.transaction { it.messages().deleteRange(10, Weight(2), Weight(2)) }
        try {
            // The transaction throws after its put, so it is expected to roll back: no event and
            // no message 3.
            storage.transaction { it.messages().putMessages(listOf(msg(3, 10))); throw IllegalStateException() }
        } catch (e: IllegalStateException) {
        }
        // The put reports a and b as created, the update reports a as updated, and the range 2..2
        // reports b as deleted.
        assertEquals(listOf(
                listOf(listOf(a.localId, b.localId), listOf(), listOf()),
                listOf(listOf(), listOf(a.localId), listOf()),
                listOf(listOf(), listOf(), listOf(b.localId))), changes())
        assertEquals(listOf(1L), weights(10))
    }

    @Test
    fun dialogsHistoryMergeStoresThePageAndDropsTheHistoryOfDialogsGone() {
        val dialogs = storage.dialogs()
        // Dialog 1 holds messages at 40, 60 and 70 but is left out of the merged page.
        dialogs.put(listOf(DialogApiModel(1, 300, 0, false), DialogApiModel(2, 200, 3, true)))
        put(msg(1, 1, 40), msg(2, 1, 60), msg(3, 1, 70))
        DialogsHistoryMergeTask(listOf(DialogApiModel(2, 200, 3, true), DialogApiModel(3, 100, 0, false)),
                DialogsFilter.MAIN, Weight(1000), Weight(50), true, true).merge(engine)
        // The meta is expected under MAIN and copied to UNREAD with only the filter changed.
        val meta = DialogsHistoryMetaStorageModel(DialogsFilter.MAIN, Weight(50), true, 1)
        assertEquals(meta, dialogs.history().getMeta(DialogsFilter.MAIN))
        assertEquals(meta.copy(filter = DialogsFilter.UNREAD), dialogs.history().getMeta(DialogsFilter.UNREAD))
        // Of the page, only dialog 2 is expected in the UNREAD history.
        assertEquals(listOf(2), dialogs.history().getEntries(Weight(1000), DialogsFilter.UNREAD,
                Direction.BEFORE, Weight(50)).map { it.dialogId })
        // Of dialog 1's messages, only the one at 40, below the page's lower weight 50, is
        // expected to remain.
        assertEquals(listOf(40L), weights(1))

        // Neither forced nor full: the stored meta, above the page, stays.
        DialogsHistoryMergeTask(listOf(), DialogsFilter.MAIN, Weight(40), Weight(10), false, false).merge(engine)
        assertEquals(meta, dialogs.history().getMeta(DialogsFilter.MAIN))
    }

    @Test
    fun profilesMergeReturnsWhatIsStored() {
        val info = ProfilesSimpleInfo().apply {
            users = SparseArray<User>().apply { put(1, User(1, "Ann")); put(2, User(2, "Bob", true)) }
            contacts = SparseArray<Contact>().apply { put(7, Contact(7, "Cat")) }
        }
        // Without the third argument, contacts are not stored; passing true at 330 stores them
        // too.
        val stored = ProfilesMergeTask(info, 100).merge(engine)
        assertEquals("Ann", stored.users[1].name)
        assertTrue(stored.users[2].isFlagged())
        assertEquals(0, stored.contacts.size())
        assertEquals("Cat", ProfilesMergeTask(info, 100, true).merge(engine).contacts[7].name)
    }

    @Test
    fun msgDeleteMergeCutsTheRangeAndMendsTheMarks() {
        // Dialog 5 gets weights 10 to 50; the one at 30 has vkId 0 and is still SENDING.
        put(msg(1, 5, 10).apply { hasSpaceAfter = true }, msg(2, 5, 20), msg(0, 5, 30, MsgSyncState.SENDING), msg(4, 5, 40), msg(5, 5, 50))
        storage.transaction {
            // Marks 0..100 as one weight range and sets the read flag, so the merge has marks to
            // mend.
            it.messages().updateWeightRange(5, Weight(0), Weight(100), 0, false, false)
            it.messages().setReadFlag(5, true)
        }
        MsgDeleteMergeTask(MsgRangeArgs.create(5, Weight(15), Weight(45))).merge(engine)
        // The plain delete of 15..45 removes 20 and 40 but is expected to keep the sending message
        // at 30.
        assertEquals(listOf(10L, 30L, 50L), weights(5))
        // With true, the message at 30 is expected to go as well.
        MsgDeleteMergeTask(MsgRangeArgs.create(5, Weight(15), Weight(45)), true).merge(engine)
        assertEquals(listOf(10L, 50L), weights(5))
        val messages = storage.messages()
        assertTrue(messages.getHistoryEntry(5, Weight(50))!!.beforeMark)
        assertNull(messages.getWeightRangeAt(5, Weight(30)))
        // The range holding 10 is expected to end at 19, one below the first removed weight 20.
        assertEquals(Weight(19), messages.getWeightRangeAt(5, Weight(10))!!.to)
        val db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(ImEngine.DB_FILE_NAME).path, null, 0)
        // Reads the messages table itself to check that the read flag of the row at weight 50 was
        // cleared.
        db.rawQuery("SELECT is_read FROM messages WHERE weight = 50", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        db.close()
    }

    @Test
    fun msgHistoryFromServerMergeStoresThePageAndItsRanges() {
        // The page is given out of order, anchored at 101 and fetched before it.
        val page = listOf(msg(102, 7), msg(100, 7), msg(101, 7))
        val stored = MsgHistoryFromServerMergeTask.Builder().setDialogId(7).setMsgListAndAnchor(page, 101)
                .setFetchBefore(true).build().merge(engine)
        // Stored messages are expected sorted by vkId. The first has no space before and the last
        // has space after, and the range runs from the minimum to 102.
        assertEquals(listOf(100, 101, 102), stored.map { it.vkId })
        assertFalse(stored.first().hasSpaceBefore)
        assertTrue(stored.last().hasSpaceAfter)
        assertEquals(listOf(100L, 101L, 102L), weights(7))
        val range = storage.messages().getWeightRangeAt(7, Weight(101))!!
        assertTrue(range.from.isMin())
        assertEquals(Weight(102), range.to)

        // An empty page fetched in both directions is expected to mark dialog 8's whole range,
        // minimum to maximum.
        MsgHistoryFromServerMergeTask.Builder().setDialogId(8).setMsgListAndAnchor(listOf(), 50)
                .setFetchBefore(true).setFetchAfter(true).build().merge(engine)
        val all = storage.messages().getWeightRangeAt(8, Weight(0))!!
        assertTrue(all.from.isMin() && all.to.isMax())

        // A vkId of 0, or a message from dialog 9 in a page for dialog 7, is expected to fail at
        // build().
        for (wrong in listOf(listOf(msg(0, 7)), listOf(msg(103, 9)))) {
            try {
                MsgHistoryFromServerMergeTask.Builder().setDialogId(7).setMsgListAndAnchor(wrong, 103).build()
                fail()
            } catch (e: IllegalArgumentException) {
            }
        }
        try {
            // A duplicate vkId 200 is expected to fail on insert and leave dialog 9 with no
            // history.
            MsgHistoryFromServerMergeTask.Builder().setDialogId(9).setMsgListAndAnchor(listOf(msg(200, 9), msg(200, 9)), 200)
                    .build().merge(engine)
            fail()
        } catch (e: SQLiteConstraintException) {
        }
        assertEquals(listOf<Long>(), weights(9))
    }

    @Test
    fun msgUpdateFromServerMergeRewritesTheStoredMessages() {
        val stored = msg(300, 3).apply { time = 1 }
        put(stored)
        // Drops the created event from the put, so changes() shows only the update.
        events.clear()
        val updated = MsgUpdateFromServerMergeTask(listOf(msg(300, 3, 0).apply { time = 2 })).merge(engine)
        // The server copy is expected to overwrite the stored row and keep its localId, reported
        // as one update.
        assertEquals(stored.localId, updated.single().localId)
        assertEquals(listOf(listOf(listOf(), listOf(stored.localId), listOf())), changes())
        try {
            // A message with vkId 0 is expected to be rejected already in the constructor.
            MsgUpdateFromServerMergeTask(listOf(msg(0, 3)))
            fail()
        } catch (e: IllegalArgumentException) {
        }
    }
}

/** The values of an [IntCollection], in its order. */
internal fun IntCollection.toList() = mutableListOf<Int>().also { list -> forEach { list.add(it) } }
