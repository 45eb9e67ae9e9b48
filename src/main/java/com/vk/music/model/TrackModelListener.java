/*
 * Mirrors track-model add and remove callbacks into the owning MusicModelImpl's loaded track list,
 * then forwards each one to its observers, passing the owner's track model in place of the
 * reporting one. Both callbacks do nothing when the owner is not the current user's music or when
 * no tracks are loaded yet.
 */
package com.vk.music.model;

import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.dto.music.MusicTrack;
import com.vk.music.common.MusicTrackModel;
import com.vk.music.common.ObservableModel;
import com.vk.music.logger.MusicLogger;

class TrackModelListener extends MusicTrackModel.TrackModelAdapter {

    final MusicModelImpl owner;

    TrackModelListener(MusicModelImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onTrackAdded(MusicTrackModel musicTrackModel, final MusicTrack track, final VKApiExecutionException error, final boolean isOrigin) {
        MusicLogger.debug("MusicTrackModel: ", musicTrackModel, ", MusicTrack: ", track, ", VKApiExecutionException: ", error, ", isOrigin: ", isOrigin);
        if (!owner.isCurrentUserMusic() || owner.dataContainer.tracks == null) {
            return;
        }
        if (track != null) {
            // New tracks go to the front. A null track, as on an error, changes nothing but is
            // still forwarded.
            owner.dataContainer.tracks.add(0, track);
        }
        owner.notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
            @Override
            public void accept(MusicModel.MusicModelListener listener) {
                listener.onTrackAdded(owner.trackModel, track, error, isOrigin);
            }
        });
    }

    @Override
    public void onTrackRemoved(MusicTrackModel musicTrackModel, final MusicTrack track, final VKApiExecutionException error, final boolean isOrigin) {
        MusicLogger.debug("MusicTrackModel: ", musicTrackModel, ", MusicTrack: ", track, "VKApiExecutionException: ", error, "isOrigin: ", isOrigin);
        if (!owner.isCurrentUserMusic() || owner.dataContainer.tracks == null) {
            return;
        }
        if (track != null) {
            // Uses List.remove(Object), so only the first element equal to the track is dropped.
            owner.dataContainer.tracks.remove(track);
        }
        owner.notifyObservers(new ObservableModel.ModelEventAction<MusicModel.MusicModelListener>() {
            @Override
            public void accept(MusicModel.MusicModelListener listener) {
                listener.onTrackRemoved(owner.trackModel, track, error, isOrigin);
            }
        });
    }

}
