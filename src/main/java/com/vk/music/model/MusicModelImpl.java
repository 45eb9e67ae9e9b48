/*
 * Backs an owner's music page. loadPage fetches owner info, playlists and a slice of tracks
 * through AudioGetMusicPage, fills a shared data container, then tells MusicModelListener
 * observers. A bus subscription made in the constructor keeps the playlist list in step with
 * playlist create, follow, unfollow, delete and update events. A TrackModelListener mirrors track
 * additions and removals, and both of these act only when the owner is the current user.
 * loadedCount and hasMore drive paging and reload sizes. State is saved to SerializerCache under
 * an owner-specific key and restored asynchronously, together with the player and track models'
 * bundle state.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.vk.api.audio.AudioGet;
import com.vk.api.audio.AudioGetMusicPage;
import com.vk.api.base.ApiCallback;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.bridges.AuthBridge;
import com.vk.common.cache.SerializerCache;
import com.vk.core.extensions.RxExtKt;
import com.vk.core.util.CollectionUtils;
import com.vk.dto.common.data.UserNotification;
import com.vk.dto.common.data.VKList;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;
import com.vk.music.common.BoomModel;
import com.vk.music.common.Music;
import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.common.MusicTrackModel;
import com.vk.music.common.ObservableModel;
import com.vk.music.events.PlaylistCreatedEvent;
import com.vk.music.events.PlaylistDeletedEvent;
import com.vk.music.events.PlaylistEvent;
import com.vk.music.events.PlaylistFollowEvent;
import com.vk.music.events.PlaylistUpdatedEvent;
import com.vk.music.filters.playlists.UniversalPlaylistFilter;
import com.vk.music.logger.MusicLogger;
import com.vk.music.player.PlayerModel;
import com.vk.music.playlist.PlaylistsExt;
import com.vtosters.lite.utils.ModelHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.List;

public final class MusicModelImpl extends ObservableModel<MusicModel.MusicModelListener> implements MusicModel {

    /**
     * Read by TrackModelListener when it forwards track events to observers.
     */
    final MusicTrackModel trackModel;
    /**
     * Read and changed directly by TrackModelListener, and replaced wholesale by restoreState.
     */
    MusicModelDataContainer dataContainer = new MusicModelDataContainer();

    private Disposable request;
    /**
     * Original id of the playlist most recently prepended by a follow event, or of the first
     * playlist after an unfollow. It is -1 when unset or when the list is empty. A repeated follow
     * event for the same playlist is skipped while it matches.
     */
    private int currentPlaylistId = -1;

    /**
     * Bus subscription created in the constructor and disposed only in destroy.
     */
    private final Disposable playlistEvents;
    private final BoomModel boomModel;
    private final PlayerModel playerModel;

    /**
     * Delegates to the package constructor, then sets the title and launch context. Without a
     * launch context, getLaunchContext falls back on owner-based defaults.
     */
    public MusicModelImpl(int ownerId, String title, MusicPlaybackLaunchContext musicPlaybackLaunchContext, BoomModel boomModel, PlayerModel playerModel, MusicTrackModel trackModel) {
        this(ownerId, boomModel, playerModel, trackModel);

        dataContainer.title = title;
        dataContainer.launchContext = musicPlaybackLaunchContext;
    }

    MusicModelImpl(int ownerId, BoomModel boomModel, PlayerModel playerModel, MusicTrackModel trackModel) {
        playlistEvents = Music.instance.bus()
                .observe(PlaylistEvent.class)
                .subscribe(new Consumer<PlaylistEvent>() {

                    @Override
                    public void accept(final PlaylistEvent event) {
                        // Events are ignored unless the page belongs to the current user.
                        if (!isCurrentUserMusic()) {
                            return;
                        }
                        MusicLogger.log(event);
                        // Creation and a new follow both prepend the playlist. A follow is skipped
                        // when its original id equals currentPlaylistId.
                        if (event instanceof PlaylistCreatedEvent) {
                            dataContainer.playlists.add(0, event.playlist);
                            notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                                @Override
                                public void accept(MusicModel.MusicModelListener listener) {
                                    listener.onPlaylistAdded(MusicModelImpl.this, event.playlist);
                                }
                            });
                        } else if (event instanceof PlaylistFollowEvent && ((PlaylistFollowEvent) event).isFollowed()
                                && PlaylistsExt.resolveOriginal(event.playlist).id != currentPlaylistId) {
                            currentPlaylistId = PlaylistsExt.resolveOriginal(event.playlist).id;
                            dataContainer.playlists.add(0, event.playlist);
                            notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                                @Override
                                public void accept(MusicModel.MusicModelListener listener) {
                                    listener.onPlaylistFollowChanged(MusicModelImpl.this, event.playlist, true);
                                }
                            });
                        }
                        // After the add branches, the event's playlist is looked up in the list. A
                        // playlist not present ends handling, so delete, unfollow and update
                        // events only touch playlists already listed.
                        final int index = UniversalPlaylistFilter.indexOf(event.playlist, dataContainer.playlists);
                        if (index == -1) {
                            return;
                        }
                        if (event instanceof PlaylistDeletedEvent) {
                            dataContainer.playlists.remove(index);
                            notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                                @Override
                                public void accept(MusicModel.MusicModelListener listener) {
                                    listener.onPlaylistRemoved(MusicModelImpl.this, event.playlist);
                                }
                            });
                        } else if (event instanceof PlaylistFollowEvent && !((PlaylistFollowEvent) event).isFollowed()) {
                            final Playlist removed = dataContainer.playlists.remove(index);
                            // Resets the follow guard to the new head's original id, or to -1 when
                            // the list is now empty. A later follow of the removed playlist is
                            // then blocked only if it matches the new head.
                            currentPlaylistId = CollectionUtils.isNullOrEmpty(dataContainer.playlists) ? -1 : PlaylistsExt.resolveOriginal(dataContainer.playlists.get(0)).id;
                            notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                                @Override
                                public void accept(MusicModel.MusicModelListener listener) {
                                    listener.onPlaylistFollowChanged(MusicModelImpl.this, removed, false);
                                }
                            });
                        } else if (event instanceof PlaylistUpdatedEvent) {
                            dataContainer.playlists.set(index, event.playlist);
                            notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                                @Override
                                public void accept(MusicModel.MusicModelListener listener) {
                                    listener.onPlaylistUpdated(MusicModelImpl.this, event.playlist);
                                }
                            });
                        }
                    }
                });
        dataContainer.ownerId = ownerId;
        this.boomModel = boomModel;
        this.playerModel = playerModel;
        this.trackModel = trackModel;
    }

    /**
     * loadOwner and loadPlaylists select which extra parts the page request returns, and up to 12
     * playlists are requested. audioOffset 0 means a full reload that replaces the tracks; any
     * other offset appends.
     */
    private void loadPage(final boolean loadOwner, final boolean loadPlaylists, final int audioOffset, final int audioCount) {
        MusicLogger.debug("loadOwner: ", loadOwner, ", loadPlaylists: ", loadPlaylists, ", audioOffset: ", audioOffset, ", audioCount: ", audioCount, "owner:", dataContainer.ownerId);
        // Returns without queuing while a request is pending.
        if (request != null) {
            return;
        }

        final AudioGetMusicPage.MusicPageBuilder builder = new AudioGetMusicPage.MusicPageBuilder(dataContainer.ownerId);
        builder.withOwner(loadOwner);
        builder.withPlaylists(loadPlaylists);
        builder.playlistsCount(12);
        builder.audioOffset(audioOffset);
        builder.audioCount(audioCount);
        request = builder.build()
            .withCallback(new ApiCallback<AudioGetMusicPage.MusicPageResponse>() {
                @Override
                public void onSuccess(final AudioGetMusicPage.MusicPageResponse response) {
                    MusicLogger.verbose(AudioGetMusicPage.class.getSimpleName(), "tracks: ", response.tracks.size());
                    request = null;
                    if (loadOwner) {
                        // Owner fields are only overwritten by non-empty values, so an empty
                        // response keeps the earlier ones.
                        if (!TextUtils.isEmpty(response.title)) {
                            dataContainer.title = response.title;
                        }
                        if (!TextUtils.isEmpty(response.subtitle)) {
                            dataContainer.subtitle = response.subtitle;
                        }
                        if (!TextUtils.isEmpty(response.icon)) {
                            dataContainer.icon = response.icon;
                        }
                    }
                    if (loadPlaylists) {
                        // A missing list becomes an empty VKList so the main playlist can still be
                        // put first and the next-from cursor read.
                        if (response.playlists == null) {
                            response.playlists = new VKList<Playlist>();
                        }
                        if (response.mainPlaylist != null) {
                            response.playlists.add(0, response.mainPlaylist);
                        }
                        dataContainer.playlists = response.playlists;
                        dataContainer.playlistsNextFrom = response.playlists.getNextFrom();
                    }
                    if (audioOffset == 0) {
                        // On a reload, hasMore can only be cleared, never set: an empty first page
                        // turns it off, and a non-empty one keeps its prior value. loadedCount
                        // takes the requested count, not the number returned, so load later asks
                        // for the same amount.
                        dataContainer.hasMore &= !response.tracks.isEmpty();
                        dataContainer.loadedCount = audioCount;
                        dataContainer.tracks = response.tracks;
                        dataContainer.notifications = response.notifications;
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onLoaded(MusicModelImpl.this, null);
                            }
                        });
                    } else {
                        // For a later page, any non-empty response keeps paging alive and advances
                        // loadedCount; for example, offset 200 and count 100 gives 300. An empty
                        // page stops paging and leaves the list and count alone, yet still
                        // notifies with the empty list.
                        dataContainer.hasMore = !response.tracks.isEmpty();
                        if (dataContainer.hasMore) {
                            dataContainer.loadedCount = audioOffset + audioCount;
                            dataContainer.tracks.addAll(response.tracks);
                        }
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onMoreLoaded(MusicModelImpl.this, response.tracks, null);
                            }
                        });
                    }
                }

                @Override
                public void onError(final VKApiExecutionException error) {
                    request = null;
                    MusicLogger.error(error);
                    dataContainer.errorMessage = error.getMessage();
                    // Mirrors the success branches: offset 0 reports a failed load, and any other
                    // offset reports a failed page.
                    if (audioOffset == 0) {
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onLoaded(MusicModelImpl.this, error);
                            }
                        });
                    } else {
                        notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
                            @Override
                            public void accept(MusicModel.MusicModelListener listener) {
                                listener.onMoreLoaded(MusicModelImpl.this, null, error);
                            }
                        });
                    }
                }
            }).execute();
    }
    @Override
    public boolean isOwnerInfoMissing() {
        // Missing when any one of title, subtitle or icon is empty.
        return TextUtils.isEmpty(dataContainer.title) || TextUtils.isEmpty(dataContainer.subtitle) || TextUtils.isEmpty(dataContainer.icon);
    }

    @Override
    public void refresh() {
        dataContainer.reset();
        load();
    }

    @Override
    public void loadMore() {
        // The next 100 tracks start where loadedCount points.
        loadPage(false, false, dataContainer.loadedCount, 100);
    }

    @Override
    public MusicPlaybackLaunchContext getLaunchContext() {
        // Precedence is the current user's own music first, then a launch context given at
        // construction. After that, the group or user context is chosen by the sign of ownerId,
        // with negative ids taking the group one.
        if (AuthBridge.get().isCurrentUser(dataContainer.ownerId)) {
            return MusicPlaybackLaunchContext.MY_MUSIC;
        } else if (dataContainer.launchContext != null) {
            return dataContainer.launchContext.withOwner(dataContainer.ownerId, dataContainer.subtitle);
        } else if (dataContainer.ownerId < 0) {
            return MusicPlaybackLaunchContext.GROUP_MUSIC.withOwner(dataContainer.ownerId, dataContainer.subtitle);
        } else {
            return MusicPlaybackLaunchContext.USER_MUSIC.withOwner(dataContainer.ownerId, dataContainer.subtitle);
        }
    }

    @Override
    public boolean hasMore() {
        return dataContainer.hasMore;
    }

    @Override
    public List<UserNotification> getNotifications() {
        return dataContainer.notifications;
    }

    @Override
    public void load() {
        // The first load asks for 200 tracks. A later one asks for loadedCount, so a reload
        // rebuilds as many tracks as were paged in; for example, 200 plus two pages of 100 gives
        // 400, all from offset 0.
        final int size = dataContainer.loadedCount == 0 ? 200 : dataContainer.loadedCount;
        loadPage(true, true, 0, size);
    }

    @Override
    public List<MusicTrack> getTracks() {
        return dataContainer.tracks;
    }

    @Override
    public boolean isTopAudios() {
        return false;
    }

    @Override
    public Playlist resolvePlaylist(Playlist playlist) {
        return PlaylistsExt.resolveOriginal(playlist);
    }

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
    public void restoreState(Bundle bundle) {
        // The key includes ownerId, fixed at construction, so it matches what saveState wrote for
        // the same owner. The player and track models are restored from the bundle only once the
        // cached container has been delivered.
        SerializerCache.instance.load("MUSIC_MODEL_IMPL_CACHE_KEY" + dataContainer.ownerId, true)
            .subscribe(new Consumer<MusicModelDataContainer>() {
                @Override
                public void accept(MusicModelDataContainer result) throws Exception {
                    dataContainer = result;
                    ModelHelper.restoreAll(bundle, playerModel, trackModel);
                }
            });
    }

    @Override
    public void addListener(MusicModel.MusicModelListener listener) {
        super.addObserver(listener);
        // Each listener registration also registers trackListener with the track model, and
        // removeListener undoes it one for one.
        trackModel.addListener(trackListener);
    }

    @Override
    public String getNextFrom() {
        return dataContainer.playlistsNextFrom;
    }

    @Override
    public int getOwnerId() {
        return dataContainer.ownerId;
    }

    @Override
    public void playAll(Context context) {
        // Always fetches the owner's first 200 tracks in playback mode, however many are loaded.
        // The final flag passed to playTracks is true while more remain or nothing is loaded.
        final AudioGet audioGet = new AudioGet(dataContainer.ownerId);
        audioGet.setOffset(0);
        audioGet.setCount(200);
        audioGet.setPlaybackMode();
        audioGet.setPlaybackOptions();
        Observable observable = RxExtKt.wrapProgress(audioGet.toObservable(), context);
        playerModel.playTracks(observable, dataContainer.tracks, getLaunchContext().withFlag(2), hasMore() || CollectionUtils.isNullOrEmpty(dataContainer.tracks));
    }

    @Override
    public void removeListener(MusicModel.MusicModelListener listener) {
        super.removeObserver(listener);
        trackModel.removeListener(trackListener);
    }

    @Override
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        // The player and track models go into the bundle. The container goes to SerializerCache
        // under the owner's key that restoreState reads back.
        ModelHelper.saveAll(bundle, playerModel, trackModel);

        SerializerCache.instance.save("MUSIC_MODEL_IMPL_CACHE_KEY" + dataContainer.ownerId, dataContainer);
        return bundle;
    }

    @Override
    public void destroy() {
        // Disposing the bus subscription stops playlist events from reaching this model after
        // teardown.
        super.destroy();
        if (playlistEvents != null) {
            playlistEvents.dispose();
        }
        ModelHelper.destroyAll(playerModel, trackModel);
    }

    @Override
    public String getErrorMessage() {
        return dataContainer.errorMessage;
    }

    @Override
    public String getIcon() {
        return dataContainer.icon;
    }

    @Override
    public boolean hasIcon() {
        // Reported true unconditionally, even before any icon has been loaded.
        return true;
    }

    @Override
    public List<Playlist> getPlaylists() {
        // An empty list stands in for null until a load with playlists has succeeded.
        return dataContainer.playlists != null ? dataContainer.playlists : Collections.<Playlist>emptyList();
    }

    @Override
    public BoomModel getBoomModel() {
        return boomModel;
    }

    @Override
    public PlayerModel getPlayerModel() {
        return playerModel;
    }

    @Override
    public boolean isCurrentUserMusic() {
        return AuthBridge.get().isCurrentUser(dataContainer.ownerId);
    }

    /**
     * Initialised when the instance is built, before either constructor's body runs, so it is
     * ready for addListener.
     */
    private final MusicTrackModel.TrackModelCallback trackListener = new TrackModelListener(this);
}
