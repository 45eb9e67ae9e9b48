package com.vk.im.engine.models.dialogs

import android.util.SparseIntArray
import com.vk.core.ui.themes.VKTheme

/** The names of the dialog themes; a dialog's "style" names its own. */
enum class DialogThemeName { Default, Primary, Secondary, Tertiary }

/** A dialog theme: its colours in each app theme. */
class DialogTheme(val name: DialogThemeName, val themes: Map<VKTheme, DialogThemeImpl>)

/** The colours of a dialog theme in one app theme: [theme] attribute id to colour, and the messages' bubbles. */
class DialogThemeImpl(val theme: SparseIntArray, val incoming: List<BubbleColors>, val outgoing: List<BubbleColors>)

/** The colours of a message bubble and what is drawn on it. */
data class BubbleColors(
    val linkTextColor: Int,
    val linkIdleRequestColor: Int,
    val linkSentRequestColor: Int,
    val linkSentStatusColor: Int,
    val placeholderTextColor: Int,
    val placeholderIdleRequestTextColor: Int,
    val placeholderSentRequestTextColor: Int,
    val placeholderSentStatusTextColor: Int,
    val nameTextColor: Int,
    val forwardSplitterColor: Int,
    val forwardLeftIconColor: Int,
    val backgroundColor: Int,
    val highlightedBackgroundColor: Int,
    val giftBackgroundColor: Int,
    val highlightedGiftBackgroundColor: Int,
    val stickerHintBackgroundColor: Int,
    val selectedStickerHintBackgroundColor: Int,
    val highlightedSelectedStickerHintBackgroundColor: Int,
    val hintBackgroundColor: Int,
    val hintOverlayBackgroundColor: Int,
    val hintHighlightedOverlayBackgroundColor: Int,
    val bubbleStatusIconTintColor: Int
) {
    /** The text: the primary text colour, which the themes give as linkSentRequestColor. */
    val text: Int get() = linkSentRequestColor

    /** The time and other secondary text. */
    val time: Int get() = placeholderSentRequestTextColor

    val senderName: Int get() = nameTextColor
}
