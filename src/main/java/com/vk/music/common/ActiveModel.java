package com.vk.music.common;

import android.os.Bundle;

/** A model a screen uses for a while (see com.vtosters.lite.utils.ModelHelper); a model with nothing to do keeps the defaults. */
public interface ActiveModel {

    /** The screen came to the front. */
    default void onActivate() {
    }

    /** The screen stopped: work started for it ends. */
    default void onStop() {
    }

    /** The screen ended: the model is not used again. */
    default void onDestroy() {
    }

    default void onSaveState(Bundle state) {
    }

    default void onRestoreState(Bundle state) {
    }
}
