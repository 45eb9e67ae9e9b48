package com.vk.media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.vk.log.L;
import com.vk.media.player.exo.ExoAdaptiveVideoSelection;
import com.vk.media.player.exo.VKExoPlayer;
import com.vk.media.player.video.ExoLabeledVideoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one video through a {@link VKExoPlayer} on the main looper, in the quality chosen among the video's
 * sources, and hands the player's events to its state listener. It keeps the subtitles the video offers (track
 * group index -> label and id) and the one selected.
 */
public class ExoPlayerBase implements ExoAdaptiveVideoSelection.AdaptiveSelectionPolicy {

    /** What the player reports; every call comes on the main thread. */
    public interface StateListener {
        void onProgress(ExoPlayerBase player, int position, int duration);

        void onBufferingUpdate(ExoPlayerBase player, int percent);

        void onVideoSizeReady(ExoPlayerBase player, int width, int height);

        void onVideoSizeChanged(ExoPlayerBase player, int width, int height);

        /** type: 1 renderer, 2 HTTP error answer, 8 unexpected, -1 other. */
        void onError(ExoPlayerBase player, int type);

        void onBufferingStart(ExoPlayerBase player);

        void onBufferingEnd(ExoPlayerBase player);

        void onPlaybackEnded();

        void onAudioSessionId(ExoPlayerBase player, int audioSessionId);
    }

    public interface Logger {
        void log(String tag, String message);
    }

    private final Context context;
    private final DefaultTrackSelector trackSelector = new DefaultTrackSelector();
    private final VKExoPlayer player;
    private final Logger logger = (tag, message) -> L.debug(tag + ": " + message);
    private final SparseArray<Pair<String, String>> textTracks = new SparseArray<>();
    private final SparseArray<ExoLabeledVideoSource> sources = new SparseArray<>();
    private Pair<Integer, Pair<String, String>> selectedTextTrack;
    private StateListener stateListener;
    private int quality;

    public ExoPlayerBase(Context context) {
        this.context = context;
        player = new VKExoPlayer(this, trackSelector, null, this, null, new Handler(Looper.getMainLooper()));
    }

    public Context getContext() {
        return context;
    }

    public VKExoPlayer getPlayer() {
        return player;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getLogPrefix() {
        return "player " + hashCode();
    }

    /** Opens the video's sources (quality -> source) in [quality]. */
    public void setSources(SparseArray<ExoLabeledVideoSource> byQuality, int quality) {
        sources.clear();
        for (int i = 0; i < byQuality.size(); i++) sources.put(byQuality.keyAt(i), byQuality.valueAt(i));
        setQuality(quality);
    }

    public ExoLabeledVideoSource getVideoSource() {
        return sources.get(quality);
    }

    public List<Integer> getQualities() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) list.add(sources.keyAt(i));
        return list;
    }

    public int getQuality() {
        return quality;
    }

    /** Plays [quality] from the position and in the play state the player has now. */
    public void setQuality(int quality) {
        this.quality = quality;
        long position = Math.max(0, player.getCurrentPosition());
        player.setSizeNotified(false);
        player.prepare(getVideoSource());
        player.seekTo(position);
    }

    /** Takes the next lower quality than [format]'s, if the video has one. */
    @Override
    public boolean tryDownSwitch(Format format) {
        int index = sources.indexOfKey(format == null ? quality : format.height);
        if (index <= 0) return false;
        setQuality(sources.keyAt(index - 1));
        return true;
    }

    public SparseArray<Pair<String, String>> getTextTracks() {
        return textTracks;
    }

    /** The selected subtitles: track group index, with label and id; null when off. */
    public Pair<Integer, Pair<String, String>> getSelectedTextTrack() {
        return selectedTextTrack;
    }

    /** Selects the subtitles of track group [index]; -1 turns them off. */
    public void selectTextTrack(int index) {
        Pair<String, String> track = textTracks.get(index);
        selectedTextTrack = track == null ? null : Pair.create(index, track);
        player.selectTextTrack(track == null ? -1 : index);
    }

    public float getSpeed() {
        return player.getPlaybackParameters().speed;
    }

    public void setSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public void setSurfaceTexture(SurfaceTexture texture) {
        player.setSurfaceTexture(texture);
    }

    public void release() {
        player.stopTimingUpdates();
        player.release();
    }
}
