package com.vk.im.ui.bridges

/** The app's bridge as the messenger's pickers and text spans take it (the app's [ImBridge] is one). */
interface ImBridge8
