package com.vk.im.ui.components.dialog_pinned_msg

import com.vk.im.ui.components.common.TextBannerComponent

/** The banner of the dialog's pinned message: its text. */
class DialogPinnedMsgComponent : TextBannerComponent()
