package com.vk.im.ui.components.dialog_bar

import com.vk.im.ui.components.common.TextBannerComponent

/** The banner of the dialog's bar: what the server tells about the dialog. */
class DialogBarComponent : TextBannerComponent()
