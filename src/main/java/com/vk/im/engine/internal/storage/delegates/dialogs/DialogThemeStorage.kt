package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.themes.DialogThemesProvider

class DialogThemeStorage(env: StorageEnvironmentImpl, providers: List<DialogThemesProvider>)
