package com.vk.music.model;

import android.os.Bundle;

import java.util.List;

/** What the music search suggests: the user's recent searches and the server's trends. */
public interface MusicSearchSuggestionModel {

    List<String> getRecentSearches();

    /** The trends, null until loaded. */
    List<String> getPopular();

    void loadTrends();

    void cancelRequests();

    /** Adds the query in place of the newest entry. */
    void addRecentSearch(String query);

    /** Adds the query, or moves it to the front. */
    void updateRecentSearch(String query);

    void clearHistory();

    Bundle saveState();

    void restoreState(Bundle state);

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    interface Listener {
        void onTrendsLoaded(MusicSearchSuggestionModel model);

        void onTrendsError(MusicSearchSuggestionModel model, String error);

        void onRecentChanged(MusicSearchSuggestionModel model);
    }
}
