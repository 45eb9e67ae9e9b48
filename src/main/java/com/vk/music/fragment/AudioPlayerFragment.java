/*
 * Runs a full-screen audio player screen made of a ViewPager, whose pages come from
 * AudioPlayerPagerAdapter, plus close, shuffle and repeat buttons and page indicator views.
 * onCreate gets the shared PlayerModel, builds a MusicTrackModel over it, restores both from saved
 * state and creates the adapter; onCreateView then wires up the pager and buttons. While the
 * fragment is resumed, PlayerCallback receives playback events, copies them into the shared
 * PlayerInfo and passes them on to the track and queue pages, hiding or disabling controls for
 * podcasts. Page changes use one of two scroller helpers, swapped in by reflection, and
 * pendingScroll ties an animated page change to a later rebuild of the adapter.
 */
package com.vk.music.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.bridges.AuthBridge;
import com.vk.core.fragments.FragmentImpl;
import com.vk.core.ui.themes.MilkshakeHelper;
import com.vk.core.ui.themes.Themable;
import com.vk.core.ui.themes.VKThemeHelper;
import com.vk.core.util.ContextExtKt;
import com.vk.core.util.DrawableUtils;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;
import com.vk.log.L;
import com.vk.music.AudioPlayerActivity;
import com.vk.music.common.BoomModel;
import com.vk.music.common.Music;
import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.common.MusicTrackModel;
import com.vk.music.dto.PlayerInfo;
import com.vk.music.model.v.MusicTrackModelImpl;
import com.vk.music.model.v.MusicTrackModelNotificationCallback;
import com.vk.music.notifications.headset.HeadsetNotificationManager;
import com.vk.music.player.PlayState;
import com.vk.music.player.PlayerAction;
import com.vk.music.player.PlayerListener;
import com.vk.music.player.PlayerModel;
import com.vk.music.player.PlayerTrack;
import com.vk.music.player.TrackInfo;
import com.vk.music.restriction.MusicRestrictionManager;
import com.vk.music.stats.MusicStatsTracker;
import com.vk.music.view.v.AudioPlayerPagerAdapter;
import com.vk.music.view.w.AudioPlayerFixedSpeedScrollerHelper;
import com.vk.navigation.Navigator;
import com.vtosters.lite.R;
import com.vtosters.lite.audio.player.PodcastStatSender;
import com.vtosters.lite.utils.ModelHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayerFragment extends FragmentImpl implements View.OnClickListener, Themable {
    /**
     * True while the fast animated scroll started by updatePagerState is running. While set,
     * onPlayStateChanged skips updatePagerState, and the pager's idle state calls it again.
     */
    private boolean pendingScroll = false;
    /**
     * Set when onCreate restores saved state and cleared at the end of every updatePagerState
     * call, so only the first update after a restore treats it specially.
     */
    private boolean restored = false;

    /**
     * The R.id.ll_tabs_text view, also the first entry of tintedViews; updatePagerState shows it
     * only while the adapter has an episode page.
     */
    private View firstPanel;
    /**
     * Alpha follows pager scrolling in onPageScrolled; null outside the view lifecycle.
     */
    private View overlay;

    public ImageView shuffleButton;
    public ImageView repeatButton;

    public MusicTrackModel trackModel;
    public PlayerModel playerModel;
    public ViewPager pager;

    /**
     * Created in onCreateView, one with flag false and one with true, and installed by
     * applyScroller; both are dropped in onDestroyView.
     */
    private AudioPlayerFixedSpeedScrollerHelper defaultScroller;
    private AudioPlayerFixedSpeedScrollerHelper fixedScroller;

    /**
     * Tinted once in onCreate. LIST loop mode reuses repeatOffIcon and differs from NONE only by
     * the selected state.
     */
    private Drawable repeatOffIcon;
    private Drawable repeatOneIcon;

    /**
     * Set by onThemeChanged and cleared by onResume, which re-applies the tints at that point.
     */
    private Boolean refreshTintsOnResume = false;
    /**
     * trackCallback and playerModelCallback are registered in onCreate and removed in onDestroy;
     * playerListener is registered only between onResume and onPause.
     */
    private MusicTrackModel.TrackModelCallback trackCallback = new TrackChangeCallback();
    private PlayerModel.Callback playerModelCallback = new PlayerModelCallback();
    private PlayerListener playerListener = new PlayerCallback();
    private AuthBridge authBridge = AuthBridge.get();
    private MusicStatsTracker statsTracker = Music.Components.statsTracker();
    private MusicRestrictionManager restrictionManager = Music.Components.restrictionManager();

    @NonNull
    public final PlayerInfo playerInfo = new PlayerInfo();
    public AudioPlayerPagerAdapter pagerAdapter = null;

    /**
     * True while updatePagerState re-attaches the adapter and re-selects the page; canScrollNext
     * returns false during that window.
     */
    public boolean pagerBusy = false;
    /**
     * The three indicator views, in the order ll_tabs_text, iv_logo, textView; onPageSelected maps
     * pages onto this order.
     */
    private List<View> tintedViews = null;

    /**
     * Re-tints each indicator background from a color state list resolved against the current
     * themed context, then invalidates it so the new tint is drawn. Does nothing before
     * onCreateView or after onDestroyView.
     */
    private void refreshTints() {
        if (tintedViews != null) {
            for(int i = 0; i < tintedViews.size(); i++) {
                tintedViews.get(i).getBackground().setTintList(AppCompatResources.getColorStateList(VKThemeHelper.getThemedContext(), 2131100045));
                tintedViews.get(i).getBackground().invalidateSelf();
            }
        }
    }

    /**
     * Acts only when the enabled state actually changes, so repeated calls are cheap; disabled
     * views are drawn at 30% alpha.
     */
    private void setViewEnabledAlpha(View view, boolean enabled) {
        if (view != null && view.isEnabled() != enabled) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1.0F : 0.3F);
        }
    }

    /**
     * Null checks matter because playback events can arrive after onDestroyView has cleared the
     * buttons. GONE also frees the layout space the buttons used.
     */
    private void applySkin(SkinType type) {
        switch (type) {
            case Audio:
                if (repeatButton != null) {
                    repeatButton.setVisibility(View.VISIBLE);
                }

                if (shuffleButton != null) {
                    shuffleButton.setVisibility(View.VISIBLE);
                }
                break;

            case Podcast:
                if (repeatButton != null) {
                    repeatButton.setVisibility(View.GONE);
                }

                if (shuffleButton != null) {
                    shuffleButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * A null track gives Audio; Podcast is returned only when track.isPodcast() is true.
     */
    public static SkinType getSkinType(MusicTrack track) {
        SkinType type = SkinType.Audio;

        if (track != null && track.isPodcast()) {
            type = SkinType.Podcast;
        }

        return type;
    }

    /**
     * Adds flag 1 via withFlag to the player's launch context. The result is stored in playerInfo
     * and passed along when a track is added to a playlist.
     */
    public MusicPlaybackLaunchContext getLaunchContext() {
        return playerModel.getLaunchContext().withFlag(1);
    }

    /**
     * Two phases. If the adapter's hasEpisodePage flag is set, the pager sits on page 0, state was
     * not just restored and pagerAdapter.isTrackChanged() holds, it animates to page 1 with the
     * fixed scroller. pendingScroll stays true, so onPageScrollStateChanged calls this again once
     * the pager is idle. Otherwise it restores the default scroller and, if
     * pagerAdapter.updateEpisodePage() holds, re-attaches the adapter.
     */
    void updatePagerState() {
        // Reads the adapter's flag before updateEpisodePage may change it.
        boolean isPodcast = pagerAdapter.hasEpisodePage;
        // pager is null after onDestroyView, and position then counts as 0.
        int position = pager == null ? 0 : pager.getCurrentItem();

        if (isPodcast && position == 0 && !restored && pagerAdapter.isTrackChanged() && pager != null) {
            // Sets pendingScroll as well as the fast scroller, so this branch returns here through
            // the idle listener.
            setFastScroll(true);
            pager.setCurrentItem(1, true);
        } else {
            // Clearing pendingScroll here ends the two-phase cycle, so the idle listener will not
            // call this method again.
            setFastScroll(false);

            if (pagerAdapter.updateEpisodePage() && pager != null && firstPanel != null) {
                // Re-read because updateEpisodePage may have added or removed the episode page.
                isPodcast = pagerAdapter.hasEpisodePage;

                if (restored) {
                    pager.setCurrentItem(1);
                }

                if (!restored) {
                    // Keeps the same page after the rebuild, clamped at 0. Position 2 becomes 3
                    // when hasEpisodePage is set and 1 when it is not; position 0 without it
                    // stays 0.
                    position = Math.max(0, position + (isPodcast ? 1 : -1));
                }

                // pagerBusy brackets the adapter swap so that canScrollNext reports false while
                // the pages are rebuilt.
                pagerBusy = true;
                pager.setAdapter(pagerAdapter);
                firstPanel.setVisibility(isPodcast ? View.VISIBLE : View.GONE);
                pager.setCurrentItem(position);
                pagerBusy = false;
            }
        }

        // Cleared on every path, so a restore affects only one call.
        restored = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen playlist is applied only when the track model has a current track.
        if (resultCode == Activity.RESULT_OK && requestCode == 39849 && data != null) {
            Playlist playlist = data.getParcelableExtra("result");
            if (playlist != null) {
                MusicTrack track = trackModel.getCurrentTrack();

                if (track != null) {
                    trackModel.addToPlaylist(track, playlist, getLaunchContext());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The loop and shuffle clicks only change the model. The buttons are redrawn when the
        // model reports onModesChanged through playerListener.
        switch(v.getId()) {
            case R.id.btn_back: {
                Activity activity = getActivity();

                if (activity != null) {
                    activity.finish();
                }
                break;
            }

            case R.id.btn_loop: {
                playerModel.toggleLoopMode();
                break;
            }

            case R.id.btn_rnd: {
                playerModel.toggleShuffle();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // trackPage exists only once the adapter has created it, so configuration changes are
        // passed on only then.
        if (pagerAdapter != null && pagerAdapter.trackPage != null) {
            pagerAdapter.trackPage.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the same icon colour as onCreateView, depending on whether the Milkshake theme is
        // on.
        int iconColor = MilkshakeHelper.isEnabled() ? R.color.vk_theme_springwood_text_primary : R.color.vk_text_primary;
        repeatOffIcon = DrawableUtils.getTintedDrawable(VKThemeHelper.getThemedContext(), R.drawable.ic_repeat_24, iconColor);
        repeatOneIcon = DrawableUtils.getTintedDrawable(VKThemeHelper.getThemedContext(), R.drawable.ic_repeat_one_24, iconColor);
        // The player model comes from a shared provider; the fragment only adds and later removes
        // its callback.
        playerModel = Music.Components.playerProvider().get();
        playerModel.addCallback(playerModelCallback);

        BoomModel boomModel = Music.Components.boomModel();
        // Each fragment builds its own track model over the shared player and boom model;
        // onDestroy destroys it through ModelHelper.destroyAll.
        trackModel = new MusicTrackModelImpl(playerModel, boomModel, authBridge, statsTracker);
        trackModel.addListener(trackCallback);

        if (savedInstanceState != null) {
            // Setting restored makes the first updatePagerState skip the animated jump to page 1.
            ModelHelper.restoreAll(savedInstanceState, trackModel, playerModel);
            restored = true;
        }

        // Created in onCreate so the adapter outlives the views: onCreateView attaches it and
        // onDestroyView only releases its pages.
        pagerAdapter = new AudioPlayerPagerAdapter(
                trackModel, playerModel, boomModel, playerInfo,
                new PagerScrollEnabledProvider(), restrictionManager, statsTracker);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_audio_player, container, false);
        firstPanel = view.findViewById(R.id.ll_tabs_text);
        overlay = view.findViewById(R.id.player_cover_overlay);
        // The order of these ids fixes the order of tintedViews, which onPageSelected relies on.
        int[] countersId = new int[] {R.id.ll_tabs_text, R.id.iv_logo, R.id.textView};
        tintedViews = new ArrayList<>();

        for(int i = 0; i < countersId.length; i++) {
            tintedViews.add(view.findViewById(countersId[i]));
        }

        refreshTints();
        pager = view.findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so the track and queue
        // pages stay bound while off screen.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (overlay != null) {
                    // With 4 pages, scrolling from position 2 toward 3 fades the overlay in (alpha
                    // equals the offset). From any other position it fades out as 1 minus the
                    // offset, so an offset of 0.25 gives alpha 0.75.
                    overlay.setAlpha(position == pagerAdapter.getCount() - 2 ? positionOffset : 1.0F - positionOffset);
                }
            }

            public void onPageSelected(int position) {
                // Example: with ll_tabs_text gone and page 0 selected, i = 0 raises activeIndex to
                // 1, so iv_logo (i = 1) is marked selected.
                int activeIndex = position;

                // Hidden indicators don't count as pages, so the selected index shifts past them
                for(int i = 0; i < tintedViews.size(); ++i) {
                    if (tintedViews.get(i).getVisibility() != View.VISIBLE) {
                        ++activeIndex;
                    } else {
                        tintedViews.get(i).setSelected(i == activeIndex);
                    }
                }

                // The queue page scrolls back to the current track on every page selection.
                if (pagerAdapter.queuePage != null) {
                    pagerAdapter.queuePage.scrollToCurrent();
                }
            }

            public void onPageScrollStateChanged(int state) {
                // The second phase of updatePagerState runs only after the fast scroll has
                // finished.
                if (state == ViewPager.SCROLL_STATE_IDLE && pendingScroll) {
                    updatePagerState();
                }
            }
        });
        // Opens on page 1; updatePagerState later moves or keeps the page depending on the episode
        // page.
        pager.setCurrentItem(1);
        defaultScroller = new AudioPlayerFixedSpeedScrollerHelper(inflater.getContext(), false);
        fixedScroller = new AudioPlayerFixedSpeedScrollerHelper(inflater.getContext(), true);
        // Must follow the two helper constructions and setAdapter, because applyScroller installs
        // one of the helpers into the pager.
        applyScroller(false);
        final ImageButton closeButton = view.findViewById(R.id.btn_back);
        closeButton.setOnClickListener(this);
        Drawable closeBtnDrawable = inflater.getContext().getDrawable(R.drawable.vk_ic_arrow_down_white_28);
        // SRC_IN paints only the arrow's opaque pixels, in the theme's accent colour.
        closeBtnDrawable.setColorFilter(ContextExtKt.resolveColor(inflater.getContext(), R.attr.accent), PorterDuff.Mode.SRC_IN);
        closeButton.setImageDrawable(closeBtnDrawable);
        int iconColor = R.color.vk_text_primary;
        int iconBackground = R.drawable.stateful_bkg_albatross_circle_dark_selectable;
        if (MilkshakeHelper.isEnabled()) {
            iconColor = R.color.vk_theme_springwood_text_primary;
            iconBackground = R.drawable.stateful_bkg_springwood_circle_dark_selectable;
        }
        shuffleButton = view.findViewById(R.id.btn_rnd);
        shuffleButton.setOnClickListener(this);
        shuffleButton.setImageDrawable(DrawableUtils.getTintedDrawable(inflater.getContext(), R.drawable.ic_shuffle_24, iconColor));
        shuffleButton.setBackgroundResource(iconBackground);
        repeatButton = view.findViewById(R.id.btn_loop);
        repeatButton.setOnClickListener(this);
        repeatButton.setImageDrawable(DrawableUtils.getTintedDrawable(inflater.getContext(), R.drawable.ic_repeat_24, iconColor));
        repeatButton.setBackgroundResource(iconBackground);
        // Calling the listener directly draws repeat and shuffle from the current model state
        // before onResume registers the listener.
        playerListener.onModesChanged();
        return view;
    }

    @Override
    public void onDestroy() {
        // Both callbacks are removed before destroyAll tears the models down, so no callback
        // reaches a destroyed model.
        trackModel.removeListener(trackCallback);
        playerModel.removeCallback(playerModelCallback);
        ModelHelper.destroyAll(trackModel, playerModel);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The adapter survives the view, so only its pages are released. The view references are
        // nulled so that callbacks arriving later hit the null checks.
        pagerAdapter.releasePages();
        shuffleButton = null;
        repeatButton = null;
        pager = null;
        firstPanel = null;
        overlay = null;
        defaultScroller = null;
        fixedScroller = null;
        tintedViews = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the volume keys back to the default stream that onResume replaced with
        // STREAM_MUSIC.
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // With the listener removed, no playback events change the UI while the fragment is
        // paused; onResume adds it again.
        playerModel.removeListener(playerListener);
        HeadsetNotificationManager.onPlayerPaused();
        PodcastStatSender.onPlayerHidden(playerModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the player is visible, the volume keys control the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // With no playerModel.currentTrack() value the activity closes and no listener is registered.
        if (playerModel.currentTrack() == null) {
            // The rest of the method is skipped in this case.
            getActivity().finish();
        } else {
            playerModel.addListener(playerListener, true);
            PodcastStatSender.onPlayerShown(playerModel);
            HeadsetNotificationManager.onPlayerResumed();

            // Tints are re-applied only after onThemeChanged() has flagged a theme change.
            if (!refreshTintsOnResume) {
                return;
            }

            refreshTintsOnResume = false;
            refreshTints();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreAll in onCreate; the same two models are saved.
        ModelHelper.saveAll(outState, trackModel, playerModel);
    }

    /**
     * Keeps pendingScroll and the installed scroller in step: true means a fast animated scroll is
     * running.
     */
    public void setFastScroll(boolean enabled) {
        pendingScroll = enabled;
        applyScroller(enabled);
    }

    /**
     * Does nothing without a pager. If reflection fails, the error is logged and the current
     * scroller stays in place.
     */
    void applyScroller(final boolean enabled) {
        if (pager != null) {
            try {
                // Replaces ViewPager's private scroller to control the page animation speed
                Field scroller = ViewPager.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                scroller.set(pager, enabled ? fixedScroller : defaultScroller);
            } catch (Exception exception) {
                L.error(exception);
            }
        }
    }

    @Override
    public void onThemeChanged() {
        if (pagerAdapter != null) {
            if (pagerAdapter.trackPage != null) {
                pagerAdapter.trackPage.onThemeChanged();
            }
        }

        refreshTintsOnResume = true;
    }

    /**
     * Builds the intent through AudioPlayerNavigator. With clearPreviousHistory the activity
     * starts as a new task, may open another task, and stays out of recents.
     */
    public static Intent createIntent(Context context, boolean clearPreviousHistory) {
        Intent intent = new AudioPlayerNavigator().createIntent(context);

        if (clearPreviousHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        return intent;
    }

    /**
     * Given to the pager adapter, which asks it whether scrolling to the next page is allowed.
     */
    public interface ScrollEnabledProvider {
        Boolean canScrollNext();
    }

    public interface ViewHolderAction {
        void onHolderAction(RecyclerView.ViewHolder holder, int holderPosition);
    }

    /**
     * Receives events only between onResume and onPause; every view access is null-checked because
     * the view may already be gone.
     */
    private class PlayerCallback extends PlayerListener.Adapter {
        @Override
        public void onModesChanged() {
            if (repeatButton != null) {
                // Maps the loop mode to the icon, the selected state and the accessibility
                // description; NONE alone leaves the button unselected.
                switch (playerModel.getLoopMode()) {
                    case NONE: {
                        repeatButton.setImageDrawable(repeatOffIcon);
                        repeatButton.setSelected(false);
                        repeatButton.setContentDescription(getString(R.string.audio_player_repeat_none));
                        break;
                    }

                    case TRACK: {
                        repeatButton.setImageDrawable(repeatOneIcon);
                        repeatButton.setSelected(true);
                        repeatButton.setContentDescription(getString(R.string.audio_player_repeat_track));
                        break;
                    }

                    case LIST: {
                        repeatButton.setImageDrawable(repeatOffIcon);
                        repeatButton.setSelected(true);
                        repeatButton.setContentDescription(getString(R.string.audio_player_repeat_list));
                        break;
                    }
                }
            }

            if (shuffleButton != null) {
                boolean shuffle = playerModel.isShuffled();
                shuffleButton.setSelected(shuffle);
                shuffleButton.setContentDescription(shuffle ? getString(R.string.audio_player_shuffle_on_action) : getString(R.string.audio_player_shuffle_off_action));
                // Reuses the queue handler to refresh playerInfo.queue and both pages; it ignores its
                // argument.
                onQueueChanged(null);
            }

            // trackPage is null until the adapter has created it.
            if (pagerAdapter.trackPage != null) {
                pagerAdapter.trackPage.onModesChanged();
            }
        }

        @Override
        public void onProgressChanged(int time, long length) {
            if (pagerAdapter.trackPage != null) {
                pagerAdapter.trackPage.onProgressChanged(time, length);
            }
        }

        @Override
        public void onPlayStateChanged(PlayState playState, TrackInfo info) {
            // The activity closes, but the rest of the method still runs and updates playerInfo
            // and the controls.
            if (playState == PlayState.STOPPED) {
                finish();
            }

            // A null state is stored as IDLE, so playerInfo.playState is never null after this call.
            playerInfo.playState = playState == null ? PlayState.IDLE : playState;
            playerInfo.trackInfo = info;
            playerInfo.launchContext = getLaunchContext();
            // While a fast scroll is pending the pager update is deferred; the idle listener runs
            // it instead.
            if (!pendingScroll) {
                updatePagerState();
            }

            // The pages are refreshed after playerInfo is fully updated, so they read the new
            // state.
            pagerAdapter.refreshPages();
            applySkin(getSkinType(info == null ? null : info.getTrack()));
            // With no track info, both buttons are disabled.
            setViewEnabledAlpha(repeatButton, (info != null && info.allows(PlayerAction.repeat)));
            setViewEnabledAlpha(shuffleButton, (info != null && info.allows(PlayerAction.shuffle)));
        }

        @Override
        public void onTrackInfoChanged(TrackInfo info) {
            if (pagerAdapter.trackPage != null) {
                pagerAdapter.trackPage.onTrackInfoChanged(info);
            }
        }

        @Override
        public void onTrackChanged(TrackInfo info) {
            // Track info is forwarded before the track change, so the page already has the new
            // info when it handles the change.
            if (pagerAdapter.trackPage != null) {
                pagerAdapter.trackPage.onTrackInfoChanged(info);
                pagerAdapter.trackPage.onTrackChanged(info);
            }
        }

        @Override
        public void onQueueChanged(List<PlayerTrack> info) {
            // Takes the whole list from the model rather than the argument, which is why
            // onModesChanged can pass null.
            playerInfo.queue = playerModel.getActualTrackList();
            pagerAdapter.refresh(pagerAdapter.trackPage);
            pagerAdapter.refresh(pagerAdapter.queuePage);
        }
    }

    private class PlayerModelCallback extends PlayerModel.Callback.Adapter {
        @Override
        public void onLaunchContextChanged(@NonNull PlayerModel model) {
            // Stores the model's launch context without the withFlag(1) that getLaunchContext
            // adds; the next onPlayStateChanged replaces it.
            playerInfo.launchContext = model.getLaunchContext();
            pagerAdapter.refresh(pagerAdapter.queuePage);
        }
    }

    private class PagerScrollEnabledProvider implements ScrollEnabledProvider {
        @Override
        public Boolean canScrollNext() {
            // False when there is no pager, while the adapter is being rebuilt, or on the last
            // page; with 4 pages, page 3 gives false.
            return pager != null && !pagerBusy && pager.getCurrentItem() != pagerAdapter.getCount() - 1;
        }
    }

    /**
     * The superclass handles the notification; the track page is refreshed only when the add or
     * remove succeeded.
     */
    private class TrackChangeCallback extends MusicTrackModelNotificationCallback {
        @Override
        public void onTrackAdded(MusicTrackModel model, @Nullable MusicTrack track,
                @Nullable VKApiExecutionException error, boolean fromPlayer) {
            super.onTrackAdded(model, track, error, fromPlayer);
            if (error == null) {
                pagerAdapter.refresh(pagerAdapter.trackPage);
            }
        }

        @Override
        public void onTrackRemoved(MusicTrackModel model, @Nullable MusicTrack track,
                @Nullable VKApiExecutionException error, boolean fromPlayer) {
            super.onTrackRemoved(model, track, error, fromPlayer);
            if (error == null) {
                pagerAdapter.refresh(pagerAdapter.trackPage);
            }
        }
    }

    /**
     * Binds this fragment to AudioPlayerActivity; createIntent uses it to build the launch intent.
     */
    public static class AudioPlayerNavigator extends Navigator {
        public AudioPlayerNavigator() {
            super(AudioPlayerFragment.class, AudioPlayerActivity.class);
        }
    }

    /**
     * Returned by getSkinType and used by applySkin to show or hide the repeat and shuffle
     * buttons.
     */
    public enum SkinType {
        Audio,
        Podcast
    }
}
