package com.vk.im.engine.themes

import com.vk.im.engine.models.dialogs.DialogTheme
import com.vk.im.engine.models.dialogs.DialogThemeName

/** Gives the themes of dialogs. */
interface DialogThemesProvider {
    val themes: Map<DialogThemeName, DialogTheme>
}
