/*
 * Loads one catalog section's tracks page by page through AudioGetCatalogBlockById and reports
 * each result to registered MusicModelListener observers. refresh, load and loadMore all go
 * through loadSection, which keeps at most one request in flight and appends each page to the
 * shared data container. The first page produces onLoaded and later pages produce onMoreLoaded.
 * playAll asks the same endpoint for a larger batch in playback mode and hands it to the player
 * model. Saved state goes to SerializerCache, and the returned Bundle stays empty.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vk.api.audio.AudioGetCatalogBlockById;
import com.vk.api.base.ApiCallback;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.common.cache.SerializerCache;
import com.vk.core.extensions.RxExtKt;
import com.vk.dto.common.data.UserNotification;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;
import com.vk.dto.music.Section;
import com.vk.music.common.BoomModel;
import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.common.MusicTrackModel;
import com.vk.music.common.ObservableModel;
import com.vk.music.logger.MusicLogger;
import com.vk.music.player.PlayerModel;
import com.vtosters.lite.utils.ModelHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicModelCatalogBlock extends ObservableModel<MusicModel.MusicModelListener> implements MusicModel {

    /**
     * Holds the section, title, loaded tracks and paging cursor. restoreState swaps in a new
     * instance, so a reference to the old one held elsewhere would go stale.
     */
    private MusicModelCatalogBlockDataContainer dataContainer = new MusicModelCatalogBlockDataContainer();
    /**
     * Non-null while a page request is pending. loadSection returns early in that case, and both
     * callbacks and stop clear it.
     */
    private Disposable request;
    private final BoomModel boomModel;
    private final PlayerModel playerModel;
    private final MusicTrackModel trackModel;
    /**
     * Message of the most recent failed load. A later success leaves it unchanged.
     */
    private String errorMessage;

    public MusicModelCatalogBlock(Section section, BoomModel boomModel, PlayerModel playerModel, MusicTrackModel trackModel) {
        dataContainer.section = section;
        dataContainer.title = section.title;
        this.boomModel = boomModel;
        this.playerModel = playerModel;
        this.trackModel = trackModel;
    }

    @Override
    public boolean isOwnerInfoMissing() {
        // Reported as missing unconditionally, whatever has been loaded.
        return true;
    }

    @Override
    public void refresh() {
        MusicLogger.debug();
        // Clears the container first, then reloads from an empty cursor with the refresh flag set,
        // which load leaves unset.
        dataContainer.reset();
        loadSection(true, "", 100, true);
    }

    @Override
    public void loadMore() {
        MusicLogger.debug();
        // Continues from the cursor stored by the previous successful page. hasMore reports
        // whether that cursor is non-null.
        loadSection(false, dataContainer.nextFrom, 100, false);
    }

    @Override
    public MusicPlaybackLaunchContext getLaunchContext() {
        return MusicPlaybackLaunchContext.create(dataContainer.section.source, dataContainer.section.id, "").withFlag(4);
    }

    @Override
    public boolean hasMore() {
        return dataContainer.nextFrom != null;
    }

    @Nullable
    @Override
    public List<UserNotification> getNotifications() {
        return null;
    }

    @Override
    public void load() {
        loadSection(true, "", 100, false);
    }

    @Nullable
    @Override
    public List<MusicTrack> getTracks() {
        return dataContainer.tracks;
    }

    @Override
    public boolean isTopAudios() {
        return dataContainer.section.type == Section.Type.top_audios;
    }

    @NonNull
    @Override
    public Playlist resolvePlaylist(@NonNull Playlist playlist) {
        return playlist;
    }

    @Nullable
    @Override
    public String getTitle(Context context) {
        return dataContainer.title;
    }

    @Override
    public void stop() {
        if (request != null) {
            request.dispose();
            request = null;
        }
        ModelHelper.stopAll(playerModel, trackModel);
    }

    @Override
    public void restoreState(@NonNull Bundle bundle) {
        // The bundle is ignored. The container arrives asynchronously from the cache under the
        // same fixed key that saveState writes, and it replaces the current one only when the load
        // emits.
        SerializerCache.instance.load("MUSIC_MODEL_CATALOG_BLOCK_CACHE_KEY", true)
            .subscribe(new Consumer<MusicModelCatalogBlockDataContainer>() {
                @Override
                public void accept(MusicModelCatalogBlockDataContainer result) throws Exception {
                    dataContainer = result;
                }
            });
    }

    @Override
    public void addListener(@NonNull MusicModel.MusicModelListener listener) {
        super.addObserver(listener);
    }

    @Override
    public String getNextFrom() {
        return dataContainer.section.nextFrom;
    }

    @Override
    public int getOwnerId() {
        return 0;
    }

    @Override
    public void playAll(@NonNull Context context) {
        // Requests every loaded track plus 200 more from the section's cursor in playback mode.
        // For example, with 150 tracks loaded the count is 350, and with none loaded it is 200.
        final int loaded = dataContainer.tracks == null ? 0 : dataContainer.tracks.size();
        final String from = dataContainer.section.nextFrom == null ? "" : dataContainer.section.nextFrom;
        final AudioGetCatalogBlockById.CatalogBlockBuilder builder = new AudioGetCatalogBlockById.CatalogBlockBuilder(dataContainer.section.id, from, loaded + 200);
        builder.setPlaybackMode();
        Observable observable = RxExtKt.wrapProgress(builder.buildTracks().toObservable(), context);
        // The final flag is true when more pages remain or nothing has been loaded yet. It is
        // false only when a non-empty list has no further cursor.
        playerModel.playTracks(observable, getTracks(), getLaunchContext().withFlag(2), hasMore() || dataContainer.tracks == null || dataContainer.tracks.isEmpty());
    }

    @Override
    public void removeListener(@NonNull MusicModel.MusicModelListener listener) {
        super.removeObserver(listener);
    }

    @Override
    @NonNull
    public Bundle saveState() {
        // The container is written to the cache under a fixed key, and the returned Bundle carries
        // nothing.
        SerializerCache.instance.save("MUSIC_MODEL_CATALOG_BLOCK_CACHE_KEY", dataContainer);
        return new Bundle();
    }

    @Nullable
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public boolean hasIcon() {
        return false;
    }

    @NonNull
    @Override
    public List<Playlist> getPlaylists() {
        return Collections.emptyList();
    }

    @Override
    public BoomModel getBoomModel() {
        return boomModel;
    }

    @NonNull
    @Override
    public PlayerModel getPlayerModel() {
        return playerModel;
    }

    @Override
    public boolean isCurrentUserMusic() {
        return false;
    }

    /**
     * loadOwner decides whether the response title replaces the stored one. from is the paging
     * cursor, empty for the first page. count is the page size, and reload is passed to the
     * builder as its refresh flag.
     */
    private void loadSection(final boolean loadOwner, String from, final int count, boolean reload) {
        MusicLogger.debug("loadOwner: ", loadOwner, ", nextFrom: ", from, ", audioCount: ", count, ", refresh: ", reload);
        // Drops the call while another request is pending, so a loadMore issued during a refresh
        // is lost rather than queued.
        if (request != null) {
            return;
        }

        final AudioGetCatalogBlockById.CatalogBlockBuilder builder = new AudioGetCatalogBlockById.CatalogBlockBuilder(dataContainer.section.id, from, count);
        builder.setRefresh(reload);
        request = builder.build()
            .withCallback(new ApiCallback<Section>() {

                @Override
                public void onError(VKApiExecutionException e) {
                    request = null;
                    MusicLogger.error(e);
                    errorMessage = e.getMessage();
                    // Which event fires depends on whether any tracks are held. With none yet, the
                    // initial load failed; otherwise a later page failed.
                    if (dataContainer.tracks == null) {
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onLoaded(MusicModelCatalogBlock.this, e);
                            }
                        });
                    } else {
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onMoreLoaded(MusicModelCatalogBlock.this, null, e);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(final Section section) {
                    MusicLogger.verbose(AudioGetCatalogBlockById.class.getSimpleName(), "section: ", section);
                    request = null;
                    if (loadOwner) {
                        dataContainer.title = section.title;
                    }
                    // Overwritten on each success. A null cursor ends paging because hasMore then
                    // returns false.
                    dataContainer.nextFrom = section.nextFrom;
                    // A null list marks the first page. A fresh list is built even if the response
                    // has no tracks, so later pages take the append branch.
                    if (dataContainer.tracks == null) {
                        dataContainer.tracks = new ArrayList<>();
                        if (section.tracks != null) {
                            dataContainer.tracks.addAll(section.tracks);
                        }
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onLoaded(MusicModelCatalogBlock.this, null);
                            }
                        });
                    } else {
                        if (section.tracks != null) {
                            dataContainer.tracks.addAll(section.tracks);
                        }
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                // Listeners get only the new page, or an empty list when the
                                // response carried none.
                                listener.onMoreLoaded(MusicModelCatalogBlock.this, section.tracks == null ? Collections.<MusicTrack>emptyList() : section.tracks, null);
                            }
                        });
                    }
                }
            }).execute();
    }
}
