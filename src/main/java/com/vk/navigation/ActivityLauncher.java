package com.vk.navigation;

import android.content.Context;

/** What screens are opened from: it gives the context to open them with. */
public interface ActivityLauncher {

    Context getContext();
}
