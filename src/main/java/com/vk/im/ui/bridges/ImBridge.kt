package com.vk.im.ui.bridges

import android.content.Context
import android.os.Bundle
import com.vk.bridges.StoriesBridge
import com.vk.bridges.UsersBridge
import com.vk.im.engine.models.dialogs.BusinessNotifyInfo
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.media.audio.AudioMsgPlayer
import com.vk.navigation.ActivityLauncher

/**
 * What the messenger's screens take from the app: its navigation, users, members, the business notes and the
 * voice message player.
 */
interface ImBridge : ImUiBridge, ImLinksBridge {
    fun getNavigator(): ImNavigator

    fun getUsersBridge(): UsersBridge

    fun getMemberBridge(): MemberBridge

    fun getStoriesBridge(): StoriesBridge

    fun audioMsgPlayer(): AudioMsgPlayer

    companion object {
        /** The app's bridge, set by the Application. */
        @JvmStatic
        lateinit var instance: ImBridge
    }
}

interface ImUiBridge {
    fun businessNotify(): BusinessNotifyBridge
}

/** The business notes of dialogs: whether the feature is on, and the screen that opens a note. */
interface BusinessNotifyBridge {
    fun isEnabled(): Boolean

    fun openInfo(context: Context, info: BusinessNotifyInfo, ref: String)
}

interface MemberBridge {
    fun toggle(context: Context, memberId: Int, ref: String, selected: Boolean)
}

/** The messenger's screens, as the app opens them. */
interface ImNavigator {
    fun openDialogs(context: Context)

    fun openDialog(context: Context, dialog: DialogExt)

    fun openProfile(context: Context, id: Int)

    fun openDialogActions(context: Context, dialog: DialogExt)

    /** The arguments that carry [msgs] to the dialog they are forwarded to. */
    fun createForward(msgs: List<Msg>): Bundle

    /** Opens the dialogs list to pick the dialog that gets the forwarded messages. */
    fun openForward(launcher: ActivityLauncher, fwd: Bundle)
}
