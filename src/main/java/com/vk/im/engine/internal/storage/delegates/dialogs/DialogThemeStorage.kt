package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.models.dialogs.DialogTheme
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.engine.themes.DialogThemesProvider

/** The dialog themes that the providers give (a later provider's theme wins), read on first use. */
class DialogThemeStorage(env: StorageEnvironmentImpl, providers: List<DialogThemesProvider>) {
    private val themes by lazy { providers.fold(emptyMap<DialogThemeName, DialogTheme>()) { all, p -> all + p.themes } }

    /** The theme [name]; the default theme when no provider gives it. */
    fun getTheme(name: DialogThemeName): DialogTheme? = themes[name] ?: themes[DialogThemeName.Default]
}
