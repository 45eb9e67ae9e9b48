/*
 * Each method resolves attributes through the toolbar's own context.
 */
package com.vk.im.ui.themes

import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.vk.core.util.resolveColor

/** Paints a dialog screen's views with the colours and icons its theme's attributes give. */
class DialogThemeBinder {
    fun bindTitleColor(toolbar: Toolbar, @AttrRes colorAttr: Int) =
        toolbar.setTitleTextColor(toolbar.context.resolveColor(colorAttr))

    fun bindMenuItemsTint(toolbar: Toolbar, @AttrRes colorAttr: Int) {
        val color = toolbar.context.resolveColor(colorAttr)
        for (i in 0 until toolbar.menu.size()) {
            // mutate gives each icon its own state, so the tint does not spread to other users of
            // the drawable; items without an icon are skipped.
            toolbar.menu.getItem(i).icon?.mutate()?.setTint(color)
        }
    }

    fun bindNavigationIcon(toolbar: Toolbar, @AttrRes iconAttr: Int, @AttrRes tintAttr: Int) {
        val value = TypedValue()
        // resolveRefs true follows references, so resourceId names the drawable itself.
        toolbar.context.theme.resolveAttribute(iconAttr, value, true)
        // The drawable is mutated before tinting for the same reason as the menu icons.
        toolbar.navigationIcon = ContextCompat.getDrawable(toolbar.context, value.resourceId)?.mutate()
            ?.apply { setTint(toolbar.context.resolveColor(tintAttr)) }
    }
}
