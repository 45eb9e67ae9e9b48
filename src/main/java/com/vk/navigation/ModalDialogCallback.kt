package com.vk.navigation

/** Told when a modal sheet or dialog, known by its tag, shows and when it goes. */
interface ModalDialogCallback {
    fun onModalShown(tag: String?)
    fun onModalDismissed(tag: String?)
}
