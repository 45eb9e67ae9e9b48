package com.vk.im.engine

import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.Event
import com.vk.im.engine.events.OnMsgsChangedEvent
import com.vk.im.engine.internal.TaskExecutor
import com.vk.im.engine.internal.causation.CauseProducer
import com.vk.im.engine.internal.storage.StorageChangesListener
import com.vk.im.engine.internal.storage.StorageManager
import com.vk.im.engine.internal.storage.StorageTriggerFactory
import com.vk.im.engine.internal.storage.structure.DbMigration
import com.vk.im.engine.internal.storage.structure.DbSchema
import com.vk.im.engine.themes.DialogThemesProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Future

/**
 * The messenger engine: its storage (with the dialog themes [themesProviders] give), its command executor and its
 * events. The Application creates the one engine ([instance]) that the messenger's screens use.
 */
class ImEngine @JvmOverloads constructor(
    private val config: ImConfig,
    themesProviders: List<DialogThemesProvider> = emptyList()
) : ImEnvironment {

    private val events = PublishSubject.create<Event>().toSerialized()

    private val storage = StorageManager(config.getContext(), DB_FILE_NAME, DbSchema(), DbMigration(),
            config.getMember(), themesProviders, StorageChangesListener { created, updated, deleted ->
        emitEvent(null, OnMsgsChangedEvent(created, updated, deleted))
    }, StorageTriggerFactory())

    internal val executor = TaskExecutor(this)

    override fun storage(): StorageManager = storage

    override fun getConfig(): ImConfig = config

    /** Nothing keeps the cause: each command's failures carry their own (see TaskExecutor). */
    override fun registerCause(producer: CauseProducer?) = Unit

    override fun emitEvent(producer: CauseProducer?, event: Event) = events.onNext(event)

    override fun <V> submit(caller: Any, cmd: ImEngineCmd<V>): V = executor.run(cmd)

    /** Runs [cmd] on its queue's thread. */
    fun <V> submit(cmd: ImEngineCmd<V>): Future<V> = executor.submit(cmd)

    /** Runs [cmd] on the thread that subscribes. */
    fun <V> submitSingle(cmd: ImEngineCmd<V>): Single<V> = Single.fromCallable { submit(this, cmd) }

    fun observeEvents(): Observable<Event> = events

    fun getSettings(): ImSettings = ImSettings(config.getContext())

    companion object {
        const val DB_FILE_NAME = "im_engine.sqlite"

        @JvmStatic
        lateinit var instance: ImEngine
    }
}
