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

    /** Adds the query at the front. */
    void addRecentSearch(String query);

    /** Adds the query, or moves it to the front. */
    void updateRecentSearch(String query);

    void clearHistory();

    Bundle saveState();

    void restoreState(Bundle state);

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    // The names the suggestions' view (MusicSearchSuggestionsContainer) uses.

    default List<String> getHistory() {
        return getRecentSearches();
    }

    default List<String> getRecommendations() {
        return getPopular();
    }

    default void loadRecommendations() {
        loadTrends();
    }

    /** A suggestion picked: it goes to the front of the recent searches. */
    default void selectQuery(String query) {
        updateRecentSearch(query);
    }

    default void addListener(Listener listener) {
        subscribe(listener);
    }

    default void removeListener(Listener listener) {
        unsubscribe(listener);
    }

    /** Each event also reaches the view's callbacks: the trends or the recent searches loaded, or the trends failed. */
    interface Listener {
        default void onTrendsLoaded(MusicSearchSuggestionModel model) {
            onLoaded(model);
        }

        default void onTrendsError(MusicSearchSuggestionModel model, String error) {
            onLoadError(model, error);
        }

        default void onRecentChanged(MusicSearchSuggestionModel model) {
            onLoaded(model);
        }

        default void onLoaded(MusicSearchSuggestionModel model) {
        }

        default void onLoadError(MusicSearchSuggestionModel model, String error) {
        }

        default void onLoading(MusicSearchSuggestionModel model) {
        }
    }
}
