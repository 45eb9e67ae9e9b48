package com.vk.im.ui.components.audio_msg_player

import com.vk.im.ui.components.common.TextBannerComponent

/** The banner of the voice message playing: what it is. */
class AudioMsgPlayerComponent : TextBannerComponent()
