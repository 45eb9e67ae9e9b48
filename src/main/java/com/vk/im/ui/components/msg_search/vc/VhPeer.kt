/*
 * Shows one dialog row in search lists with an avatar, the formatted dialog name with a verify
 * icon, and an optional tinted casper icon. Rows whose model is not enabled are dimmed. A click
 * reports the dialog, the profile info and the current adapter position to the callback.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.vk.core.utils.VerifyInfoHelper
import com.vk.dto.common.VerifyInfo
import com.vk.extensions.setOnClick
import com.vk.extensions.setTint
import com.vk.extensions.setVisible
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.themes.DialogThemesExt
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder
import com.vk.im.ui.views.avatars.AvatarView

class VhPeer private constructor(
    view: View,
    private val callback: VcCallback
) : ListItemViewHolder<PeerModel>(view) {

    private val casperView: AppCompatImageView = view.findViewById(R.id.casper_icon)
    private val avatar: AvatarView = view.findViewById(R.id.avatar)
    private val text: TextView = view.findViewById(R.id.text)
    private val nameFormatter: DisplayNameFormatter = DisplayNameFormatter()

    override fun bind(models: PeerModel) {
        bindDialog(models.dialog(), models.profiles())
        // Disabled items are shown dimmed
        if (models.isEnabled()) {
            // Alpha is set in both branches so a recycled holder does not keep a previous row's
            // dimming.
            itemView.alpha = 1f
        } else {
            itemView.alpha = 0.4f
        }
    }

    private fun bindDialog(dialog: Dialog, info: ProfilesSimpleInfo) {
        // Set again on every bind so the listener captures this row's dialog and info.
        itemView.setOnClick {
            callback.onDialogClick(dialog, info, adapterPosition)
        }

        // Format avatar
        avatar.bindDialog(peer = dialog, info = info)

        // Format title
        text.text = nameFormatter.format(dialog, info)
        // The profile is looked up by dialog id; if none is found, user is null and the verified
        // flag passed on is false, while the second VerifyInfo flag is always false here.
        val user = info[dialog.id]
        VerifyInfoHelper.applyVerifyIcon(text, VerifyInfo(user?.isVerified() == true, false))
        // Hidden explicitly in the else branch so recycled rows drop the icon.
        if(dialog.isCasper()){
            casperView.setVisible(true)
            casperView.setTint(DialogThemesExt.casperIconTint(dialog.themeId()))
        } else {
            casperView.setVisible(false)
        }
    }

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback): VhPeer {
            val view = inflater.inflate(R.layout.vkim_peer_list_item, group, false)
            return VhPeer(
                view,
                callback
            )
        }
    }
}
