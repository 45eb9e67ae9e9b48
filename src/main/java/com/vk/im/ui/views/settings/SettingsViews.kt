/*
 * Settings rows: a label whose title is its text, and a switch whose listener is told whether a
 * press made the change.
 */
package com.vk.im.ui.views.settings

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat

class LabelSettingsView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    var title: CharSequence
        get() = text
        set(value) {
            text = value
        }
}

class SwitchSettingsView(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {
    /**
     * fromUser is isPressed at the moment of change, so setChecked from code while the switch is
     * not pressed reports false; a null listener removes the listener.
     */
    fun setOnCheckListener(listener: CheckListener?) = setOnCheckedChangeListener(listener?.let { l ->
        OnCheckedChangeListener { _, checked -> l.onCheckedChanged(this, checked, isPressed) }
    })

    interface CheckListener {
        fun onCheckedChanged(view: SwitchSettingsView, isChecked: Boolean, fromUser: Boolean)
    }
}
