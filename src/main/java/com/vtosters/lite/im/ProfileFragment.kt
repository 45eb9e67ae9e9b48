package com.vtosters.lite.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.Screen
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.ui.formatters.DisplayNameFormatter

/** A peer's screen ([PEER_ID]: a user, a group or a chat): its name, and a chat's members. */
class ProfileFragment : FragmentImpl() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ext = ImEngine.instance.submit(this, DialogExtGetCmd(requireArguments().getInt(PEER_ID), Source.CACHE))
        val names = DisplayNameFormatter()
        return TextView(requireContext()).apply {
            setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16))
            text = (listOf(names.format(ext.dialog, ext.profiles)) + ext.dialog.members.map { names.format(it, ext.profiles) })
                .joinToString("\n")
        }
    }

    companion object {
        const val PEER_ID = "peer_id"
    }
}
