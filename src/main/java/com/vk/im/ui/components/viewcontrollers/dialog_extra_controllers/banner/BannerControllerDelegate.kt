package com.vk.im.ui.components.viewcontrollers.dialog_extra_controllers.banner

/** Told the height the banners take over the message list. */
interface BannerControllerDelegate {
    fun onBannerHeightChanged(height: Int)
}
