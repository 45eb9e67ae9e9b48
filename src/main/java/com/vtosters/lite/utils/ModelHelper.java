/*
 * Static helpers that pass one lifecycle call to every model given, in argument order. Each method
 * loops over its varargs and forwards the call. An empty call does nothing, and an exception from
 * one model stops the models after it.
 */
package com.vtosters.lite.utils;

import android.os.Bundle;

import com.vk.music.common.ActiveModel;

/** Runs a screen's stop, state saving and restoring, and end on each of its models. */
public final class ModelHelper {

    private ModelHelper() {
    }

    public static void activate(ActiveModel... models) {
        for (ActiveModel model : models) {
            model.onActivate();
        }
    }

    public static void stopAll(ActiveModel... models) {
        for (ActiveModel model : models) {
            model.onStop();
        }
    }

    /**
     * Every model writes into the same Bundle, and restoreAll hands that one Bundle to each model
     * in the same way.
     */
    public static void saveAll(Bundle state, ActiveModel... models) {
        for (ActiveModel model : models) {
            model.onSaveState(state);
        }
    }

    public static void restoreAll(Bundle state, ActiveModel... models) {
        for (ActiveModel model : models) {
            model.onRestoreState(state);
        }
    }

    public static void destroyAll(ActiveModel... models) {
        for (ActiveModel model : models) {
            model.onDestroy();
        }
    }
}
