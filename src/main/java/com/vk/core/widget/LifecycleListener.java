package com.vk.core.widget;

import android.content.Intent;

import java.util.UUID;

/** Hears the result of a screen started through a LifecycleHandler under its id. */
public class LifecycleListener {

    private final String id = UUID.randomUUID().toString();

    public String id() {
        return id;
    }

    /** The screen started under the key (this listener's id) ended with resultCode and data. */
    public void onActivityResult(String key, int requestCode, int resultCode, Intent data) {
    }
}
