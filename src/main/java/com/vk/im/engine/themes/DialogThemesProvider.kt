package com.vk.im.engine.themes

/** Gives the themes of dialogs. */
interface DialogThemesProvider
