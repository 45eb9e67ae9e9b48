/*
 * Keeps a short history of the user's music search queries and a list of trending queries fetched
 * from the server. The recent list is loaded lazily from SharedPreferences on first use, kept
 * newest first with at most five entries, and written back as keys "rec0" to "rec4" after every
 * change. Each change notifies subscribed listeners through onRecentChanged. loadTrends runs at
 * most one request at a time and stores its result in popular. The popular and hints lists survive
 * through the Bundle from saveState and restoreState rather than through preferences.
 */
package com.vk.music.model;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vk.api.audio.AudioGetSearchTrends;
import com.vk.api.base.ApiCallback;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.core.util.CollectionUtils;
import com.vk.dto.common.data.VKList;
import com.vk.music.common.ObservableModel;
import com.vk.music.logger.MusicLogger;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public final class MusicSearchSuggestionModelImpl extends ObservableModel<MusicSearchSuggestionModel.Listener> implements MusicSearchSuggestionModel {
    /**
     * Limits both the recent list's length and the number of "rec" keys that loadRecent reads and
     * saveRecent clears.
     */
    private static final int MAX_RECENT = 5;
    private Disposable trendsDisposable = null;
    private Disposable suggestDisposable = null;
    private final SharedPreferences prefs;
    /**
     * Null until first loaded; the head of the list is the newest query.
     */
    private LinkedList<String> recent;
    /**
     * Null until trends arrive or a saved Bundle is restored, which is why getPopular may return
     * null.
     */
    private ArrayList<String> popular;
    private ArrayList<String> hints;

    public MusicSearchSuggestionModelImpl(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    @NonNull
    public List<String> getRecentSearches() {
        // Loads on first access, so callers get an empty list rather than null when nothing is
        // stored.
        if (recent == null) {
            loadRecent();
        }
        return recent;
    }

    @Override
    @Nullable
    public List<String> getPopular() {
        return popular;
    }

    @Override
    public void loadTrends() {
        MusicLogger.debug();

        // A non-null disposable marks a trends request in flight, so repeated calls start nothing
        // new. Both callbacks and cancelRequests reset it to null so that a later call can fetch again.
        if (trendsDisposable != null) {
            return;
        }

        trendsDisposable = new AudioGetSearchTrends(20)
                .withCallback(new ApiCallback<VKList<String>>() {
                    @Override
                    public void onError(final VKApiExecutionException e) {
                        trendsDisposable = null;
                        MusicLogger.error(e);
                        notifyObservers(new ModelEventAction<Listener>() {
                            @Override
                            public void accept(@NonNull Listener listener) {
                                listener.onTrendsError(MusicSearchSuggestionModelImpl.this, e.toString());
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final VKList<String> list) {
                        trendsDisposable = null;
                        // Replaces the previous trends wholesale with the server list.
                        popular = list;

                        MusicLogger.log(AudioGetSearchTrends.class.getSimpleName(), list);
                        notifyObservers(new ModelEventAction<Listener>() {
                            @Override
                            public void accept(@NonNull Listener listener) {
                                listener.onTrendsLoaded(MusicSearchSuggestionModelImpl.this);
                            }
                        });
                    }
                })
                .execute();
    }

    @Override
    public void cancelRequests() {
        if (trendsDisposable != null) {
            trendsDisposable.dispose();
            trendsDisposable = null;
        }

        if (suggestDisposable != null) {
            suggestDisposable.dispose();
        }
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
        // These keys must match the ones written in saveState; an absent key leaves the field
        // null.
        popular = savedInstanceState.getStringArrayList("popular");
        hints = savedInstanceState.getStringArrayList("hints");
    }

    @Override
    public void subscribe(@NonNull Listener observer) {
        super.addObserver(observer);
    }

    @Override
    public void unsubscribe(@NonNull Listener observer) {
        super.removeObserver(observer);
    }

    @Override
    @NonNull
    public Bundle saveState() {
        final Bundle outState = new Bundle();
        outState.putStringArrayList("popular", popular);
        outState.putStringArrayList("hints", hints);
        return outState;
    }

    @Override
    public void addRecentSearch(@NonNull final String query) {
        MusicLogger.debug("recent: ", query);

        if (recent == null) {
            loadRecent();
        }

        // Removing an existing copy before the size check means re-adding a query never evicts
        // another: with [a,b,c,d,e], adding c gives [c,a,b,d,e], while adding f drops e and gives
        // [f,a,b,c,d].
        final int pos = recent.indexOf(query);
        if (pos != -1) {
            recent.remove(pos);
        }
        if (CollectionUtils.size(recent) == MAX_RECENT) {
            recent.pollLast();
        }
        // push inserts at the head, keeping newest first.
        recent.push(query);
        saveRecent();

        notifyObservers(new ModelEventAction<Listener>() {
            @Override
            public void accept(@NonNull Listener listener) {
                listener.onRecentChanged(MusicSearchSuggestionModelImpl.this);
            }
        });
    }

    @Override
    public void updateRecentSearch(@NonNull String query) {
        MusicLogger.debug("recent: ", query);

        if (recent == null) {
            loadRecent();
        }

        final int pos = recent.indexOf(query);
        if (pos != -1) {
            // An existing query moves to the front without changing the size, so nothing is
            // evicted.
            recent.push(recent.remove(pos));
        } else {
            // Only a new query can overflow the list, so eviction of the oldest entry happens only
            // on this branch.
            if (CollectionUtils.size(recent) == MAX_RECENT) {
                recent.pollLast();
            }
            recent.push(query);
        }
        saveRecent();

        notifyObservers(new ModelEventAction<Listener>() {
            @Override
            public void accept(@NonNull Listener listener) {
                listener.onRecentChanged(MusicSearchSuggestionModelImpl.this);
            }
        });
    }

    @Override
    public void clearHistory() {
        // clear() empties every key in these preferences, not only the "rec" keys, and no listener
        // is notified of the change.
        if (recent != null) {
            recent.clear();
        }
        prefs.edit().clear().apply();
    }

    private void saveRecent() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Entries are written in list order, so "rec0" always holds the newest query.
        int i = 0;
        for (String str : recent) {
            editor.putString("rec" + i, str);
            ++i;
        }
        // Keys past the list's end go, else an entry dropped from the list would come back on the next load.
        for (; i < MAX_RECENT; ++i) {
            editor.remove("rec" + i);
        }
        editor.apply();
    }

    private void loadRecent() {
        recent = new LinkedList<>();
        for (int i = 0; i < MAX_RECENT; ++i) {
            final String str = prefs.getString("rec" + i, null);
            // Loading stops at the first missing key, which relies on saveRecent writing the keys
            // contiguously from "rec0".
            if (str == null) {
                break;
            }
            recent.add(str);
        }
    }
}
