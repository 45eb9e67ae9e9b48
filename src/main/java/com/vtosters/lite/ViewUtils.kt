/*
 * Lets Java code set a toolbar's navigation icon from a resource id.
 */
package com.vtosters.lite

import androidx.appcompat.widget.Toolbar

object ViewUtils {

    @JvmStatic
    fun setNavigationIcon(toolbar: Toolbar, iconRes: Int) = toolbar.setNavigationIcon(iconRes)
}
