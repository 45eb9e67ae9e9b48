/*
 * Loads paged music catalog sections through a requester, flattens non-empty audio-list sections
 * into a header row plus one row per track, and notifies listeners of results and errors. The
 * sections and the next-page cursor live in a data container that saveState writes to a shared
 * serializer cache and restoreState reads back before restoring the player and track models.
 * loadSections replaces the list, while loadMore appends to it behind an in-progress flag. Playing
 * a section track either pauses that section or queues the section's audios, then may fetch up to
 * 100 more tracks and append them.
 */
package com.vk.music.sections

import android.annotation.SuppressLint
import android.os.Bundle
import com.vk.api.audio.AudioGetCatalogBlockById
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.bridges.AuthBridge
import com.vk.common.cache.SerializerCache
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Section
import com.vk.music.common.BoomModel
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.common.ObservableModel
import com.vk.music.logger.MusicLogger
import com.vk.music.model.v.MusicTrackModelImpl
import com.vk.music.player.PlayerModel
import com.vk.music.stats.MusicStatsTracker
import com.vtosters.lite.utils.ModelHelper
import io.reactivex.disposables.Disposable

/**
 * The subscriptions in loadMore and restoreState discard the returned Disposable, which is the
 * lint warning suppressed here.
 */
@SuppressLint("CheckResult")
class MusicSectionsModelImpl(
        private val requester: MusicSectionsRequester,
        override val launchContext: MusicPlaybackLaunchContext,
        private val allowSectionPause: Boolean = false,
        private val pageSize: Int = 0,
        override val playerModel: PlayerModel,
        override val boomModel: BoomModel,
        bridge: AuthBridge,
        tracker: MusicStatsTracker
) : ObservableModel<MusicSectionsModel.Listener>(), MusicSectionsModel {

    /**
     * Leaves pageSize at its default of 0 and turns section pausing off.
     */
    constructor(
            requester: MusicSectionsRequester,
            launchContext: MusicPlaybackLaunchContext,
            playerModel: PlayerModel,
            boomModel: BoomModel,
            bridge: AuthBridge,
            tracker: MusicStatsTracker
    ) : this(
            requester = requester,
            launchContext = launchContext,
            playerModel = playerModel,
            boomModel = boomModel,
            bridge = bridge,
            tracker = tracker,
            allowSectionPause = false
    )

    /**
     * Built on the same player and boom models, and activated, saved, restored and destroyed
     * together with playerModel through ModelHelper.
     */
    override val trackModel = MusicTrackModelImpl(playerModel, boomModel, bridge, tracker)

    /**
     * Built from the requester's class name, so any two models whose requesters share a class read
     * and write the same cache entry.
     */
    private val cacheKey = "${requester.javaClass.canonicalName}_SECTIONS_KEY"

    private var dataContainer = MusicSectionsModelDataContainer()
    /**
     * The setter disposes the previous subscription, so a new loadSections call cancels a request
     * still in flight and a stale response cannot overwrite newer data.
     */
    private var loadDisposable: Disposable? = null
            set(value) {
                field?.dispose()
                field = value
            }
    /**
     * Starting playback of another section the same way cancels a pending append for the previous
     * one.
     */
    private var catalogDisposable: Disposable? = null
            set(value) {
                field?.dispose()
                field = value
            }
    /**
     * Only loadMore checks and sets this; loadSections ignores it.
     */
    private var loadingInProgress: Boolean = false
    override var errorMessage: String? = null

    override val sections: ArrayList<Section>?
        get() = dataContainer.sections

    /**
     * False when the cursor is null or empty, for example after the last page or before any load.
     */
    override val hasNextPage: Boolean
        get() = !dataContainer.nextFrom.isNullOrEmpty()

    /**
     * Example: [A as audios_list with 3 tracks, B] becomes [header with A's title and subtitle,
     * fake_audio 0, fake_audio 1, fake_audio 2, B]. Each track row keeps A's ref and full audios
     * list, and its own index. An audios_list with null or empty audios is kept as it is.
     */
    private fun insertAudioHeaders(sections: ArrayList<Section>): ArrayList<Section> =
            sections.fold(ArrayList(), { acc, section ->
                if (section.type == Section.Type.audios_list && !section.audios.isNullOrEmpty()) {
                    acc += Section("", Section.Type.fake_audio_header, section.title, section.subtitle, null, 0, null, null,
                            null, null, null, null, null, 0, null)
                    section.audios?.forEachIndexed { index, _ ->
                        acc += Section("", Section.Type.fake_audio, "", null, section.ref, 1, null,
                                section.audios, null, null, null, null, null, index, null)
                    }
                } else {
                    acc += section
                }
                acc
            })

    override fun loadSections() {
        // The cursor is null on the first load and after reset, so the first page is requested.
        loadDisposable = requester.requestSections(launchContext, dataContainer.nextFrom, pageSize)
                .subscribe({ sections ->
                    dataContainer.sections = insertAudioHeaders(ArrayList(sections))
                    dataContainer.nextFrom = sections.nextFrom

                    MusicLogger.log(MusicSectionsRequester::class.java.simpleName)
                    notifyObservers { listener -> listener.onSectionsLoaded(this) }
                }, { throwable ->
                    MusicLogger.error(throwable)

                    // Other errors are only logged: listeners are not told, and errorMessage keeps
                    // its old value.
                    if (throwable is VKApiExecutionException) {
                        errorMessage = throwable.message
                        notifyObservers { listener -> listener.onSectionsLoadError(this, throwable) }
                    }
                })
    }

    override fun loadMore() {
        MusicLogger.debug()
        // A second call while a page is still loading returns at once, without requesting
        // anything.
        if (!tryStartLoading()) return

        // This subscription is not kept in loadDisposable, so a later loadSections call does not
        // cancel it.
        requester
                .requestSections(launchContext, dataContainer.nextFrom, pageSize)
                .subscribe({ sections ->
                    dataContainer.sections?.addAll(insertAudioHeaders(ArrayList(sections)))
                    dataContainer.nextFrom = sections.nextFrom
                    // Cleared on both success and failure so that later loadMore calls can run.
                    clearLoadingFlag()

                    MusicLogger.log(MusicSectionsRequester::class.java.simpleName)
                    notifyObservers { listener -> listener.onMoreSectionsLoaded(this) }
                }, { throwable ->
                    MusicLogger.error(throwable)
                    clearLoadingFlag()

                    if (throwable is VKApiExecutionException) {
                        errorMessage = throwable.message
                        notifyObservers { listener -> listener.onMoreSectionsLoadError(this, throwable) }
                    }
                })
    }

    /**
     * Sets the flag and returns true only when no load is running. It is a plain field with no
     * locking.
     */
    private fun tryStartLoading(): Boolean {
        if (!loadingInProgress) {
            loadingInProgress = true
        } else {
            return false
        }

        return true
    }

    private fun clearLoadingFlag() {
        loadingInProgress = false
    }

    /**
     * The cursor is cleared before loading so the first page is fetched again. Listeners see null
     * sections until the reload finishes.
     */
    override fun reset() {
        dataContainer.nextFrom = null
        dataContainer.sections = null
        loadSections()
    }

    /**
     * Forwards only when the model was constructed with allowSectionPause set to true.
     */
    override fun handleSectionPause() {
        if (allowSectionPause) {
            notifyObservers { listener -> listener.onSectionPause() }
        }
    }

    override fun onActivate() {
        ModelHelper.activate(playerModel, trackModel)
    }

    override fun onDestroy() {
        destroy()
        ModelHelper.destroyAll(playerModel, trackModel)
    }

    /**
     * The player and track models are restored from the bundle only once the cache emits a
     * container.
     */
    override fun restoreState(savedState: Bundle) {
        SerializerCache.instance.load(cacheKey, true)
                .subscribe { container ->
                    dataContainer = container as MusicSectionsModelDataContainer
                    ModelHelper.restoreAll(savedState, playerModel, trackModel)
                }
    }

    /**
     * The section data goes to the cache under cacheKey rather than into the bundle. The bundle
     * holds only player and track state.
     */
    override fun saveState(): Bundle {
        val state = Bundle()

        SerializerCache.instance.save(cacheKey, dataContainer)
        ModelHelper.saveAll(state, playerModel, trackModel)

        return state
    }

    /**
     * The allowSectionPause parameter shadows the constructor field of the same name.
     */
    override fun playSectionTrack(section: Section, track: MusicTrack, allowSectionPause: Boolean) {
        MusicLogger.debug("Section: $section, musicTrack: $track, allowSectionPause: $allowSectionPause")

        // Pauses only when the caller allows it, the player is playing and the current section has
        // this section's id. Otherwise playback restarts from the chosen track.
        if (allowSectionPause && playerModel.isPlaying && isPlayingSection(section)) {
            playerModel.pause()
        } else {
            // A copy, so the queue and the later size check compare against a fixed snapshot.
            val sectionAudios = section.audios?.let { ArrayList(it) }
            val context = MusicPlaybackLaunchContext.create(section.ref, section.id, section.title)
            playerModel.play(track, sectionAudios, true, context.withFlag(8))

            val nextFrom = section.nextFrom

            // Load the rest of the block and append it while the queue still holds this section's tracks
            if (nextFrom != null && nextFrom.isEmpty().not() && sectionAudios != null && sectionAudios.size > 0 && sectionAudios.size < 100) {
                // Runs only for sections holding 1 to 99 tracks with a non-empty cursor. For
                // example, a section of 30 tracks asks for up to 100 more starting from its
                // cursor.
                catalogDisposable = AudioGetCatalogBlockById
                        .CatalogBlockBuilder(section.id, nextFrom, 100)
                        .buildTracks()
                        .toObservable()
                        .subscribe({ nextCatalogBlockAudios ->
                            MusicLogger.log(AudioGetCatalogBlockById::class.java.simpleName)
                            val actualTracks: List<MusicTrack> = playerModel.actualTrackList.map { track -> track.track }

                            // Example: the section had 30 tracks but the queue now holds 31, so
                            // nothing is appended. An append happens only when the queue still has
                            // exactly this section's tracks.
                            if (sectionAudios.size == actualTracks.size && sectionAudios.containsAll(actualTracks)) {
                                playerModel.appendTracks(nextCatalogBlockAudios)
                            }
                        }, { throwable -> MusicLogger.error(throwable) })
            }
        }
    }

    override fun dispatchSectionEvent(section: Section, payload: Any?) {
        // Each registered listener receives onSectionEvent with this section and payload.
        notifyObservers(SectionCallback(section, payload))
    }

    override fun addListener(listener: MusicSectionsModel.Listener) {
        addObserver(listener)
    }

    override fun removeListener(listener: MusicSectionsModel.Listener) {
        removeObserver(listener)
    }

    /**
     * Matches by section id, as reported by the player model.
     */
    fun isPlayingSection(section: Section): Boolean = playerModel.isPlayingSection(section.id)

    /**
     * Wraps a section and payload into an action that notifyObservers applies to each listener.
     */
    class SectionCallback<out T>(private val section: Section, private val payload: T?) : ObservableModel.ModelEventAction<MusicSectionsModel.Listener> {

        override fun accept(listener: MusicSectionsModel.Listener) {
            listener.onSectionEvent(section, payload)
        }
    }
}
