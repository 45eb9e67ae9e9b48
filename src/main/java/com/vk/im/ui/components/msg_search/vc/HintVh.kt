/*
 * Binds one hint dialog row from the dialog and profile info: avatar, formatted name and verified
 * badge, with the badge taken from the profile found under the dialog id. Taps go to the
 * callback's onDialogClick.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.extensions.onClick
import com.vk.core.utils.VerifyInfoHelper
import com.vk.dto.common.VerifyInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.views.avatars.AvatarView

internal class HintVh(
    v: View,
    private val callback: VcCallback
) : RecyclerView.ViewHolder(v) {

    private val avatar: AvatarView = v.findViewById(R.id.vkim_avatar)
    private val name: TextView =  v.findViewById(R.id.vkim_name)
    private val verified: ImageView = v.findViewById(R.id.vkim_verified)
    private val formatter = DisplayNameFormatter("…")

    fun bind(dialog: Dialog, enabled: Boolean, info: ProfilesSimpleInfo) {
        avatar.bindDialog(dialog, info)
        name.text = formatter.format(dialog, info)
        val profile = info.get(dialog.id)
        // A dialog id with no profile in info counts as unverified, because null == true is false.
        val isVerify = profile?.isVerified() == true
        VerifyInfoHelper.bind(verified, true, VerifyInfo(isVerify, false))
        // The listener is replaced on each bind, so a recycled holder reports the dialog it
        // currently shows; position 0 is always passed.
        itemView.onClick { callback.onDialogClick(dialog, info, 0) }
        // Disabled hints stay clickable; only their opacity drops to 0.4.
        if (enabled) {
            itemView.alpha = 1f
        } else {
            itemView.alpha = 0.4f
        }
    }
}
