package com.vtosters.lite.im

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.vk.im.ui.bridges.ImLinksBridge
import com.vk.im.ui.bridges.ImNavigator
import com.vk.im.ui.bridges.MemberBridge
import com.vk.im.ui.fragments.ChatSettingsFragment
import com.vk.im.ui.fragments.DialogsFragment
import com.vk.im.ui.fragments.ImDialogFragment
import com.vk.im.ui.fragments.MsgSearchFragment
import com.vk.im.ui.media.audio.AudioMsgPlayer
import com.vk.navigation.ActivityLauncher
import com.vk.navigation.Navigator

/**
 * The app's side of the messenger: its screens open through [Navigator]. A chat's actions are its settings; a
 * profile (and the actions of another dialog, and stories, which this app has not) opens the peer's screen
 * ([ProfileFragment]); the business notes are on unless the setting [BUSINESS_NOTIFY_SETTING] is off.
 */
object AppImBridge : ImBridge, ImNavigator, UsersBridge, StoriesBridge, MemberBridge, BusinessNotifyBridge, ImLinksBridge.Users,
    ImLinksBridge.Links, ImLinksBridge.Search {
    const val BUSINESS_NOTIFY_SETTING = "im_business_notify"

    override fun getNavigator(): ImNavigator = this

    override fun getUsersBridge(): UsersBridge = this

    override fun getMemberBridge(): MemberBridge = this

    override fun getStoriesBridge(): StoriesBridge = this

    private val audioMsgPlayer = AudioMsgPlayer()

    override fun audioMsgPlayer(): AudioMsgPlayer = audioMsgPlayer

    override fun businessNotify(): BusinessNotifyBridge = this

    override val users: ImLinksBridge.Users get() = this

    override val links: ImLinksBridge.Links get() = this

    override val search: ImLinksBridge.Search get() = this

    override fun open(activity: Activity, id: Int) = openProfile(activity, id)

    override fun dial(context: Context, phone: String) = context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

    override fun openEmail(context: Context, email: String) = context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

    override fun openUrl(context: Context, url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (url.contains("://")) url else "http://$url")))

    override fun searchHashtag(context: Context, dialog: DialogExt, hashtag: String) = Navigator(MsgSearchFragment::class.java).apply {
        args.putInt(ImDialogFragment.DIALOG_ID, dialog.dialog.id)
        args.putString(MsgSearchFragment.QUERY, hashtag)
    }.open(context)

    override fun openDialogs(context: Context) = Navigator(DialogsFragment::class.java).open(context)

    override fun openDialog(context: Context, dialog: DialogExt) =
        Navigator(ImDialogFragment::class.java).apply { args.putInt(ImDialogFragment.DIALOG_ID, dialog.dialog.id) }.open(context)

    override fun openProfile(context: Context, id: Int) =
        Navigator(ProfileFragment::class.java).apply { args.putInt(ProfileFragment.PEER_ID, id) }.open(context)

    override fun openDialogActions(context: Context, dialog: DialogExt) = if (dialog.dialog.isChat()) {
        Navigator(ChatSettingsFragment::class.java).apply { args.putInt(ImDialogFragment.DIALOG_ID, dialog.dialog.id) }.open(context)
    } else {
        openProfile(context, dialog.dialog.id)
    }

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
