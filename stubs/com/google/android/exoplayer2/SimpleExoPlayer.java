package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for ExoPlayer's player (ExoPlayer is not served here, and a media renderer is a device). It keeps the
 * play state, the position, the duration, the tracks and the listeners of the media it is given, and decodes
 * nothing: preparing asks the media's address on a thread of its own (an HTTP error answer fails the source), then
 * reports the media's tracks and size and is ready; while playing, the position runs with the clock at the set
 * speed, and the end of the media ends playback. Its events come on the looper it is given.
 */
public class SimpleExoPlayer {

    private static final OkHttpClient client = new OkHttpClient();

    /** Video, audio and text: each ready while the player is. */
    protected final Renderer[] renderers = {new StandInRenderer(C.TRACK_TYPE_VIDEO),
            new StandInRenderer(C.TRACK_TYPE_AUDIO), new StandInRenderer(C.TRACK_TYPE_TEXT)};

    private final Handler handler;
    private final DefaultTrackSelector trackSelector;
    private final List<AnalyticsListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnd;
    private MediaSource source;
    private boolean loaded;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long positionTime;
    private float speed = 1f;
    private float volume = 1f;
    private Surface surface;

    /**
     * Only the track selector and the looper are used in this stub, whereas ExoPlayer builds its
     * renderers and buffering from the other arguments.
     */
    protected SimpleExoPlayer(Context context, RenderersFactory renderersFactory, DefaultTrackSelector trackSelector,
                              LoadControl loadControl, DefaultBandwidthMeter bandwidthMeter, Object drmSessionManager,
                              Looper looper) {
        this.trackSelector = trackSelector;
        handler = new Handler(looper);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource source) {
        this.source = source;
        loaded = false;
        position = 0;
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            IOException error = null;
            try (Response response = client.newCall(new Request.Builder().url(source.uri.toString()).build()).execute()) {
                if (!response.isSuccessful()) error = new HttpDataSource.InvalidResponseCodeException(response.code());
            } catch (IOException e) {
                error = e;
            }
            final IOException result = error;
            handler.post(() -> onLoaded(source, result));
        }).start();
    }

    private void onLoaded(MediaSource loadedSource, IOException error) {
        if (loadedSource != source) return;
        AnalyticsListener.EventTime time = now();
        if (error != null) {
            // The state drops to idle here with no onPlayerStateChanged call, whereas ExoPlayer
            // also reports the move to idle on an error.
            state = Player.STATE_IDLE;
            for (AnalyticsListener l : listeners) l.onPlayerError(time, ExoPlaybackException.createForSource(error));
            return;
        }
        loaded = true;
        TrackGroup[] texts = new TrackGroup[source.textFormats.length];
        for (int i = 0; i < texts.length; i++) texts[i] = new TrackGroup(source.textFormats[i]);
        TrackGroupArray video = new TrackGroupArray(new TrackGroup(source.videoFormat));
        trackSelector.setMappedTrackInfo(new DefaultTrackSelector.MappedTrackInfo(video, new TrackGroupArray(), new TrackGroupArray(texts)));
        for (AnalyticsListener l : listeners) {
            // Passes an empty selection array in this stub, where ExoPlayer reports the selected
            // tracks.
            l.onTracksChanged(time, video, new TrackSelectionArray());
            l.onVideoSizeChanged(time, source.videoFormat.width, source.videoFormat.height, 0, 1f);
        }
        setState(position >= source.durationMs ? Player.STATE_ENDED : Player.STATE_READY);
    }

    private AnalyticsListener.EventTime now() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
    }

    private void setState(int newState) {
        holdPosition();
        state = newState;
        handler.removeCallbacks(endCheck);
        if (state == Player.STATE_READY && playWhenReady) {
            handler.postDelayed(endCheck, (long) ((source.durationMs - position) / speed));
        }
        AnalyticsListener.EventTime time = now();
        for (AnalyticsListener l : listeners) l.onPlayerStateChanged(time, playWhenReady, state);
    }

    private void checkEnd() {
        if (getCurrentPosition() >= source.durationMs) {
            setState(Player.STATE_ENDED);
        }
    }

    /** Fixes the running position, so that the clock starts again from it. */
    private void holdPosition() {
        position = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        if (state != Player.STATE_READY || !playWhenReady) return position;
        long run = (long) ((SystemClock.elapsedRealtime() - positionTime) * speed);
        return Math.min(position + run, source.durationMs);
    }

    public long getDuration() {
        return loaded ? source.durationMs : C.TIME_UNSET;
    }

    /** The media's address answered, so all of it counts as loaded. */
    public int getBufferedPercentage() {
        return loaded ? 100 : 0;
    }

    public Format getVideoFormat() {
        return loaded ? source.videoFormat : null;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean play) {
        holdPosition();
        playWhenReady = play;
        setState(state);
    }

    public void seekTo(long positionMs) {
        if (!loaded) {
            position = Math.max(0, positionMs);
            return;
        }
        position = Math.max(0, Math.min(positionMs, source.durationMs));
        positionTime = SystemClock.elapsedRealtime();
        setState(Player.STATE_BUFFERING);
        handler.post(() -> setState(position >= source.durationMs ? Player.STATE_ENDED : Player.STATE_READY));
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        holdPosition();
        speed = parameters.speed;
        setState(state);
    }

    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    public void setVolume(float volume) {
        // The volume is only stored in this stub, whereas ExoPlayer applies it to the audio
        // output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setVideoSurface(Surface surface) {
        // The surface is only kept in this stub, where ExoPlayer draws the video frames on it.
        this.surface = surface;
    }

    public void clearVideoSurface() {
        surface = null;
    }

    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    public void stop(boolean reset) {
        holdPosition();
        handler.removeCallbacks(endCheck);
        if (reset) {
            source = null;
            loaded = false;
            position = 0;
        }
        // The state is set to idle without telling the listeners in this stub, unlike ExoPlayer,
        // which reports the state change.
        state = Player.STATE_IDLE;
    }

    public void release() {
        stop(true);
        listeners.clear();
    }

    private final class StandInRenderer implements Renderer {
        private final int type;

        StandInRenderer(int type) {
            this.type = type;
        }

        @Override
        public int getTrackType() {
            return type;
        }

        @Override
        public boolean isReady() {
            return state == Player.STATE_READY;
        }
    }
}
