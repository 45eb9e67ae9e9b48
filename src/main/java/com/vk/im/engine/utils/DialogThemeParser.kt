/*
 * Builds a DialogTheme for each requested theme name, holding one DialogThemeImpl per VKTheme
 * value, read from nested JSON objects keyed by the lowercase app theme name. Each colour is found
 * in two steps: the key picks a palette name from the bubble or theme object, or from the defaults
 * when that key is absent, and the palette maps the name to a colour int. A missing object or an
 * unknown palette name throws, so one bad entry fails the whole parse.
 */
package com.vk.im.engine.utils

import android.content.Context
import android.util.ArrayMap
import android.util.SparseIntArray
import com.vk.core.ui.themes.VKTheme
import com.vk.im.engine.R
import com.vk.im.engine.internal.api.list
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.engine.models.dialogs.DialogTheme
import com.vk.im.engine.models.dialogs.DialogThemeImpl
import com.vk.im.engine.models.dialogs.DialogThemeName
import org.json.JSONObject

/**
 * Reads dialog themes from a scheme: `{<theme name>: {<app theme name, e.g. "light">: {"accent": <colour>,
 * "incoming": [<bubble>], "outgoing": [<bubble>]}}}`, a bubble being `{<BubbleColors field>: <colour>}`, a colour a
 * name of the palette. A field a bubble leaves out is taken from `"default": {<app theme name>: <bubble>}`.
 */
class DialogThemeParser(private val context: Context) {
    /**
     * Every name needs an object in the scheme, and that object needs an entry for each VKTheme;
     * the map keeps the order of names.
     */
    fun parse(names: List<DialogThemeName>, scheme: JSONObject, palette: ArrayMap<String, Int>): Map<DialogThemeName, DialogTheme> =
        names.associateWith { name ->
            val json = scheme.getJSONObject(name.name)
            DialogTheme(name, VKTheme.values().associateWith { vkTheme ->
                val impl = json.getJSONObject(vkTheme.name.toLowerCase())
                // Fetched for each app theme even when no key falls back, so a scheme without
                // "default" fails even if it is otherwise complete.
                val defaults = scheme.getJSONObject("default").getJSONObject(vkTheme.name.toLowerCase())
                val color = { key: String, obj: JSONObject ->
                    palette[(if (obj.has(key)) obj else defaults).getString(key)] ?: throw IllegalArgumentException("No colour: $key")
                }
                val bubbles = { key: String -> list(impl.getJSONArray(key)) { bubble(it, color) } }
                // Only the accent goes into the attribute map, and it too may fall back to the
                // default object.
                DialogThemeImpl(SparseIntArray().apply { put(R.attr.accent, color("accent", impl)) }, bubbles("incoming"), bubbles("outgoing"))
            })
        }

    private fun bubble(json: JSONObject, color: (String, JSONObject) -> Int): BubbleColors {
        val c = { key: String -> color(key, json) }
        return BubbleColors(c("linkTextColor"), c("linkIdleRequestColor"), c("linkSentRequestColor"), c("linkSentStatusColor"),
            c("placeholderTextColor"), c("placeholderIdleRequestTextColor"), c("placeholderSentRequestTextColor"),
            c("placeholderSentStatusTextColor"), c("nameTextColor"), c("forwardSplitterColor"), c("forwardLeftIconColor"),
            c("backgroundColor"), c("highlightedBackgroundColor"), c("giftBackgroundColor"), c("highlightedGiftBackgroundColor"),
            c("stickerHintBackgroundColor"), c("selectedStickerHintBackgroundColor"),
            c("highlightedSelectedStickerHintBackgroundColor"), c("hintBackgroundColor"), c("hintOverlayBackgroundColor"),
            c("hintHighlightedOverlayBackgroundColor"), c("bubbleStatusIconTintColor"))
    }
}
