/*
 * Shows the audio attachments of a conversation's history and plays them through a shared
 * AudioPlayer. The list model is built on the track model's source. The player listener feeds each
 * player state into the track model. Creating the content view acquires the player, registers the
 * listener and syncs the current state. Releasing the component undoes both in reverse order.
 * Clicks on list items are turned into playlist, pause or resume calls according to the item's
 * state.
 */
package com.vk.im.ui.components.attaches_history.attaches;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.models.attaches.MediaType;
import com.vk.im.ui.bridges.ImBridge;
import com.vk.im.ui.components.attaches_history.attaches.model.audio.AudioAttachListItem;
import com.vk.im.ui.components.attaches_history.attaches.model.audio.AudioAttachesModel;
import com.vk.im.ui.components.attaches_history.attaches.model.audio.AudioTrackModel;
import com.vk.im.ui.components.attaches_history.attaches.vc.AudioHistoryAttachesVC;
import com.vk.im.ui.components.attaches_history.attaches.vc.HistoryAttachesVC;
import com.vk.im.ui.media.audio.AudioPlayer;
import com.vk.im.ui.media.audio.AudioPlayerListener;
import com.vk.im.ui.media.audio.AudioTrack;

public final class AudioAttachesComponent extends HistoryAttachesComponent {
    private final AudioTrackModel trackModel;
    private final AudioAttachesModel model;
    private final Context context;
    private final AudioPlayer player;
    private final AudioPlayerListener listener;

    public AudioAttachesComponent(@NonNull ImEngine engine, @NonNull ImBridge bridges, @NonNull Context context, @NonNull MediaType type, int width, @NonNull AudioPlayer player) {
        super(engine, bridges, context, type, width);
        this.context = context;
        this.player = player;
        this.trackModel = new AudioTrackModel();
        // The list model is constructed from trackModel's source, tying the list to the track
        // state that the listener below keeps updating.
        this.model = new AudioAttachesModel(trackModel.getSource());
        // The listener is kept in a field so that the very same instance can be removed from the
        // player in onRelease.
        this.listener = new AudioPlayerListener() {
            @Override
            public void onStateChanged(AudioPlayer audioPlayer) {
                trackModel.update(audioPlayer.getState());
            }
        };
    }

    @NonNull
    @Override
    protected AudioAttachesModel getModel() {
        return this.model;
    }

    @NonNull
    @Override
    protected HistoryAttachesVC createViewController() {
        // Passes this component to the view controller along with the context.
        return new AudioHistoryAttachesVC(this.context, this, 100);
    }

    /**
     * What a click does depends on the item's state. In case IDLE the whole loaded track list becomes
     * the playlist, starting at the clicked track, and playback only starts if autoplay is not
     * disabled. PLAYING pauses, PAUSED resumes, and any other state is ignored.
     */
    public final void onAttachClicked(@NonNull AudioAttachListItem item) {
        switch (item.getState()) {
            case IDLE:
                this.player.setPlaylist(getModel().getTracks(), new AudioTrack(item.getAudio()));
                if (!getEngine().getSettings().isAutoPlayDisabled()) {
                    this.player.resume();
                    return;
                }
                return;
            case PLAYING:
                this.player.pause();
                return;
            case PAUSED:
                this.player.resume();
                return;
            default:
                return;
        }
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable ViewStub contentStub, @Nullable Bundle contentSavedState) {
        View view = super.onCreateContentView(inflater, parent, contentStub, contentSavedState);
        // The listener is added before the current state is read, so the track model starts in
        // sync even if the player emits no state change after the view appears.
        this.player.acquire();
        this.player.addListener(this.listener);
        this.trackModel.update(this.player.getState());
        return view;
    }

    @Override
    protected void onRelease() {
        // The listener is removed before the player is released, so the track model gets no
        // updates after this component lets go of the player; this pairs with acquire in
        // onCreateContentView.
        super.onRelease();
        this.player.removeListener(this.listener);
        this.player.release();
    }
}
