/*
 * Provides a single Default dialog theme whose colors are resolved from Android theme attributes
 * rather than from files. For each VKTheme value, createDefaultTheme resolves a few accent and
 * header colors plus one incoming and one outgoing BubbleColors from that theme's context. The
 * results are keyed by the theme. Both defaultTheme and themes are lazy, so all of this resolving
 * happens on the first read of either.
 */
package com.vk.im.ui.themes

import android.content.Context
import android.util.SparseIntArray
import com.vk.core.extensions.set
import com.vk.core.ui.themes.VKTheme
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.core.util.resolveColor
import com.vk.im.engine.R
import com.vk.im.engine.themes.DialogThemesProvider
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.engine.models.dialogs.DialogTheme
import com.vk.im.engine.models.dialogs.DialogThemeImpl
import com.vk.im.engine.models.dialogs.DialogThemeName

/**
 * DialogThemesProvider based on android theme attributes of every VKTheme
 */
class DefaultThemeProvider(
    helper: VKThemeHelper
) : DialogThemesProvider {

    /**
     * Readable on its own as well. themes wraps this same instance, so both share one computation.
     */
    val defaultTheme: DialogTheme by lazy { createDefaultTheme(helper = helper) }

    override val themes: Map<DialogThemeName, DialogTheme> by lazy {
        mapOf(DialogThemeName.Default to defaultTheme)
    }

    /**
     * Only four colors depend on incoming: the background, the highlighted background, the
     * selected sticker hint background and its highlighted variant. Each picks the incoming or
     * outgoing bubble attribute, and every other color is the same for both sides.
     */
    private fun createBubbleColors(context: Context, incoming: Boolean): BubbleColors {
        val linkTextColor = context.resolveColor(R.attr.accent)
        val linkRequestColor = context.resolveColor(R.attr.im_attach_tint)
        val primaryTextColor = context.resolveColor(R.attr.text_primary)
        val linkSentStatusColor = context.resolveColor(R.attr.text_link)
        val placeholderTextColor = context.resolveColor(R.attr.text_placeholder)
        // Resolves text_primary, the same attribute as primaryTextColor.
        val placeholderRequestTextColor = context.resolveColor(R.attr.text_primary)
        val placeholderSentStatusTextColor = context.resolveColor(R.attr.text_secondary)
        val placeholderIdleRequestTextColor = context.resolveColor(R.attr.text_tertiary)
        val nameTextColor = context.resolveColor(R.attr.im_text_name)
        val forwardSplitterColor = context.resolveColor(R.attr.im_forward_line_tint)
        // The splitter and the left icon both resolve im_forward_line_tint.
        val forwardLeftIconColor = context.resolveColor(R.attr.im_forward_line_tint)
        val backgroundColor = if (incoming) {
            context.resolveColor(R.attr.im_bubble_incoming)
        }
        else {
            context.resolveColor(R.attr.im_bubble_outgoing)
        }
        val highlightedBackgroundColor = if (incoming) {
            context.resolveColor(R.attr.im_bubble_incoming_highlighted)
        }
        else {
            context.resolveColor(R.attr.im_bubble_outgoing_highlighted)
        }
        val giftBackgroundColor = context.resolveColor(R.attr.im_bubble_gift_background)
        val highlightedGiftBackgroundColor = context.resolveColor(R.attr.im_bubble_gift_background_highlighted)
        val stickerBackgroundColor = context.resolveColor(R.attr.accent)
        val selectedStickerBackgroundColor =
            if (incoming) {
                context.resolveColor(R.attr.im_bubble_wallpaper_incoming)
            } else {
                context.resolveColor(R.attr.im_bubble_wallpaper_outgoing)
            }
        val highlightedSelectedStickerBackgroundColor =
            if (incoming) {
                context.resolveColor(R.attr.im_bubble_wallpaper_incoming_highlighted)
            } else {
                context.resolveColor(R.attr.im_bubble_wallpaper_outgoing_highlighted)
            }
        val hintBackgroundColor = context.resolveColor(R.attr.separator_alternate)

        // zhopaColor and zhopaHighlightedColor come from the expiring bubble attributes and fill
        // the hint overlay slots.
        val zhopaColor = context.resolveColor(R.attr.im_bubble_expiring)
        val zhopaHighlightedColor =
            context.resolveColor(R.attr.im_bubble_expiring_highlighted)

        val bubbleStatusIconTintColor =
            context.resolveColor(R.attr.im_bubble_sending_status_tint_color)

        // The attributes behind some arguments: linkIdleRequestColor gets im_attach_tint,
        // linkSentRequestColor gets text_primary, and placeholderIdleRequestTextColor gets
        // text_primary. placeholderSentRequestTextColor gets text_secondary,
        // placeholderSentStatusTextColor gets text_tertiary, and stickerHintBackgroundColor gets
        // accent.
        return BubbleColors(
            linkTextColor = linkTextColor,
            linkIdleRequestColor = linkRequestColor,
            linkSentRequestColor = primaryTextColor,
            linkSentStatusColor = linkSentStatusColor,
            placeholderTextColor = placeholderTextColor,
            placeholderIdleRequestTextColor = placeholderRequestTextColor,
            placeholderSentRequestTextColor = placeholderSentStatusTextColor,
            placeholderSentStatusTextColor = placeholderIdleRequestTextColor,
            nameTextColor = nameTextColor,
            forwardSplitterColor = forwardSplitterColor,
            forwardLeftIconColor = forwardLeftIconColor,
            backgroundColor = backgroundColor,
            highlightedBackgroundColor = highlightedBackgroundColor,
            giftBackgroundColor = giftBackgroundColor,
            highlightedGiftBackgroundColor = highlightedGiftBackgroundColor,
            stickerHintBackgroundColor = stickerBackgroundColor,
            selectedStickerHintBackgroundColor = selectedStickerBackgroundColor,
            highlightedSelectedStickerHintBackgroundColor = highlightedSelectedStickerBackgroundColor,
            hintBackgroundColor = hintBackgroundColor,
            hintOverlayBackgroundColor = zhopaColor,
            hintHighlightedOverlayBackgroundColor = zhopaHighlightedColor,
            bubbleStatusIconTintColor = bubbleStatusIconTintColor
        )
    }

    /**
     * There is one map entry per VKTheme value, so every enum value gets an entry without changes
     * here. The key is the VKTheme and the value is its DialogThemeImpl, both resolved from that
     * theme's own context.
     */
    private fun createDefaultTheme(helper: VKThemeHelper): DialogTheme {
        return DialogTheme(
            DialogThemeName.Default,
            VKTheme.values().map { theme ->
                val color = VKThemeHelper.themedContext(theme)
                // The array is keyed by attribute id, so a reader looks up R.attr.accent to get
                // that theme's resolved accent color. Only these four attributes are stored.
                val colors = SparseIntArray().apply {
                    set(R.attr.accent, color.resolveColor(R.attr.accent))
                    set(R.attr.header_tint, color.resolveColor(R.attr.header_tint))
                    set(R.attr.header_text, color.resolveColor(R.attr.header_text))
                    set(R.attr.toolbar_title_textColor, color.resolveColor(R.attr.toolbar_title_textColor))
                }
                // incoming and outgoing are lists of one BubbleColors each, built from the same
                // themed context.
                theme to DialogThemeImpl(
                    theme = colors,
                    incoming = listOf(createBubbleColors(color, true)),
                    outgoing = listOf(createBubbleColors(color, false))
                )
            }.toMap()
        )
    }
}
