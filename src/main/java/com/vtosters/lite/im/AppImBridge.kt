package com.vtosters.lite.im

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import com.vk.bridges.StoriesBridge
import com.vk.bridges.UsersBridge
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.models.dialogs.BusinessNotifyInfo
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.bridges.BusinessNotifyBridge
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.bridges.ImNavigator
import com.vk.im.ui.bridges.MemberBridge
import com.vk.im.ui.fragments.DialogsFragment
import com.vk.im.ui.fragments.ImDialogFragment
import com.vk.im.ui.media.audio.AudioMsgPlayer
import com.vk.navigation.ActivityLauncher
import com.vk.navigation.Navigator

/**
 * The app's side of the messenger: its screens open through [Navigator]. A profile (and a dialog's actions, and
 * stories, which this app has not) opens the peer's screen ([ProfileFragment]); the business notes are on unless
 * the setting [BUSINESS_NOTIFY_SETTING] is off.
 */
object AppImBridge : ImBridge, ImNavigator, UsersBridge, StoriesBridge, MemberBridge, BusinessNotifyBridge {
    const val BUSINESS_NOTIFY_SETTING = "im_business_notify"

    override fun getNavigator(): ImNavigator = this

    override fun getUsersBridge(): UsersBridge = this

    override fun getMemberBridge(): MemberBridge = this

    override fun getStoriesBridge(): StoriesBridge = this

    private val audioMsgPlayer = AudioMsgPlayer()

    override fun audioMsgPlayer(): AudioMsgPlayer = audioMsgPlayer

    override fun businessNotify(): BusinessNotifyBridge = this

    override fun openDialogs(context: Context) = Navigator(DialogsFragment::class.java).open(context)

    override fun openDialog(context: Context, dialog: DialogExt) =
        Navigator(ImDialogFragment::class.java).apply { args.putInt(ImDialogFragment.DIALOG_ID, dialog.dialog.id) }.open(context)

    override fun openProfile(context: Context, id: Int) =
        Navigator(ProfileFragment::class.java).apply { args.putInt(ProfileFragment.PEER_ID, id) }.open(context)

    override fun openDialogActions(context: Context, dialog: DialogExt) = openProfile(context, dialog.dialog.id)

    override fun createForward(msgs: List<Msg>): Bundle =
        Bundle().apply { putIntArray(ImDialogFragment.FWD_MSG_IDS, msgs.map { it.localId }.toIntArray()) }

    override fun openForward(launcher: ActivityLauncher, fwd: Bundle) =
        Navigator(DialogsFragment::class.java).apply { args.putAll(fwd) }.open(launcher.context)

    override fun openStories(context: Context, view: View, authorId: Int, ref: String) = openProfile(context, authorId)

    /** The app has no member actions (friends, subscriptions) to toggle. */
    override fun toggle(context: Context, memberId: Int, ref: String, selected: Boolean) =
        throw UnsupportedOperationException("No member actions in this app")

    override fun isEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getBoolean(BUSINESS_NOTIFY_SETTING, true)

    override fun openInfo(context: Context, info: BusinessNotifyInfo, ref: String) {
        VkAlertDialog.Builder(context).setTitle(info.text).setMessage(info.description).setPositiveButton(android.R.string.ok, null).show()
    }
}
