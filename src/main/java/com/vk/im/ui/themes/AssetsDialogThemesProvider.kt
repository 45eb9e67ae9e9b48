/*
 * Builds dialog themes from two JSON assets. scheme_messages.json is read whole as a JSONObject,
 * and palette_messages.json becomes a map from each key to its parsed color. Both files are read
 * only on the first access to themes. At that point they are handed to DialogThemeParser together
 * with the Primary, Secondary and Tertiary names.
 */
package com.vk.im.ui.themes

import android.content.Context
import android.graphics.Color
import android.util.ArrayMap
import com.vk.im.engine.themes.DialogThemesProvider
import com.vk.im.engine.models.dialogs.DialogTheme
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.engine.utils.DialogThemeParser
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Provider of dialog themes based on json files in assets
 */
class AssetsDialogThemesProvider(
    private val context: Context
) : DialogThemesProvider {

    override val themes: Map<DialogThemeName, DialogTheme> by lazy {
        DialogThemeParser(context).parse(themeNames, loadScheme(), loadPalette())
    }

    private fun loadPalette(): ArrayMap<String, Int> {
        val resources = context.resources
        val assetManager = resources.assets

        // Malformed JSON in either asset makes the JSONObject constructor throw, which fails the
        // lazy themes initializer.
        val inputStream = assetManager.open("palette_messages.json")
        val reader = InputStreamReader(inputStream)
        val json = JSONObject(reader.readText())

        with(reader) {
            close()
        }

        val result = ArrayMap<String, Int>(json.length())
        val iterator = json.keys()

        while (iterator.hasNext()) {
            val key = iterator.next()
            // Each palette value must be a color string that Color.parseColor accepts, such as
            // #RRGGBB. Any other value throws IllegalArgumentException.
            result[key] = Color.parseColor(json.getString(key))
        }
        return result
    }

    private fun loadScheme(): JSONObject {
        val resources = context.resources
        val assetManager = resources.assets

        val inputStream = assetManager.open("scheme_messages.json")
        val reader = InputStreamReader(inputStream)
        val json = JSONObject(reader.readText())

        with(reader) {
            close()
        }

        return json
    }

    /**
     * A new list on each read, used only by the lazy themes initializer.
     */
    private val themeNames get() = listOf(DialogThemeName.Primary, DialogThemeName.Secondary, DialogThemeName.Tertiary)
}
