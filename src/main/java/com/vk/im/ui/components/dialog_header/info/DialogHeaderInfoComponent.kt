/*
 * Keeps the header's dialog, members, typing event and flags, and redraws everything from them in
 * bind, which does nothing until createView supplies a view. The dialog is replaced by setDialog
 * and by load. setDialog starts a load itself, and the engine's update events for the shown dialog
 * start cache loads. A typing event for the shown dialog replaces the stored one. The event
 * subscription lasts from construction until destroy, regardless of the view. destroyView only
 * drops the view and stops the indicator, while destroy also cancels the subscription and every
 * pending load.
 */
package com.vk.im.ui.components.dialog_header.info

import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.vk.bridges.StoriesBridge
import com.vk.core.concurrent.VkExecutors
import com.vk.core.formatters.OnlineFormatter
import com.vk.core.util.RxUtil
import com.vk.core.util.Screen
import com.vk.core.util.resolveColor
import com.vk.core.util.toActivity
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.events.OnDialogTypingEvent
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersListExt
import com.vk.im.engine.models.users.User
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.common.DialogActionsUiDelegate
import com.vk.im.ui.drawables.CasperIndicatorDrawable
import com.vk.im.ui.drawables.RecordingDrawable
import com.vk.im.ui.drawables.TypingDrawable
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.OnlineFormatterExt
import com.vk.im.ui.themes.DialogThemeBinder
import com.vk.navigation.ActivityLauncher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The header's info: the dialog's avatar (with the casper badge), name and state (its members, or who types or
 * records a voice message), and the members of a chat. It follows the engine's changes of the dialog, and reloads
 * it from the server when expired. The avatar opens the user's profile (a chat's actions), the name the dialog's
 * actions, the members line the members, a member their profile.
 */
class DialogHeaderInfoComponent(
    private val engine: ImEngine,
    bridge: ImBridge,
    stories: StoriesBridge,
    launcher: ActivityLauncher,
    private val themeBinder: DialogThemeBinder
) {
    private var callback: DialogHeaderInfoComponentCallback? = null
    /**
     * Compared with the dialog id: a match, together with a profile from setAccount, titles the
     * dialog with the account's name.
     */
    private var currentUserId = 0
    private var profile: User? = null
    private var dialogId: Int? = null
    private var dialog: DialogExt? = null
    private var members: List<Member> = emptyList()
    private var membersCount = 0
    /**
     * The last typing event with a member for the shown dialog; null when there is none, and reset
     * whenever setDialog is called.
     */
    private var typing: OnDialogTypingEvent? = null
    private var enabled = true
    private var loading = false
    private var flag = false
    private var actionsDelegate: DialogActionsUiDelegate? = null
    private var view: View? = null
    /**
     * Holds the event subscription and every load, so destroy cancels them all together.
     */
    private val disposables = CompositeDisposable()
    private val names = DisplayNameFormatter()

    init {
        engine.observeEvents().observeOn(AndroidSchedulers.mainThread()).subscribe { event ->
            when {
                // An update that includes the shown dialog rereads it from the cache. Updates for
                // other dialogs, and any update while no dialog id is set, are ignored.
                event is OnDialogsUpdatedEvent && dialogId?.let { !event.dialogs.isMissing(it) } == true -> load(Source.CACHE)
                event is OnDialogTypingEvent && event.dialogId == dialogId -> {
                    // An event without a member clears the indicator.
                    typing = event.takeIf { it.member != null }
                    bind()
                }
            }
        }.addTo(disposables)
    }

    fun setCallback(callback: DialogHeaderInfoComponentCallback?) {
        this.callback = callback
    }

    fun setCurrentUserId(id: Int) {
        currentUserId = id
    }

    /** The signed-in account: its name titles the dialog with oneself. */
    fun setAccount(profile: User, settings: SharedPreferences) {
        this.profile = profile
    }

    /** Shows the dialog [dialogId] (as [dialog], else as stored) and reloads it from the server when expired. */
    @JvmOverloads
    fun setDialog(dialogId: Int?, dialog: DialogExt? = this.dialog) {
        this.dialogId = dialogId
        // The given or stored dialog is kept only if its id matches the new id; otherwise no
        // dialog is shown until load delivers one. Passing only an unchanged id therefore keeps
        // the current dialog.
        this.dialog = dialog?.takeIf { it.dialog.id == dialogId }
        typing = null
        // bind runs before the load, so the header switches at once and updates again when the
        // result arrives.
        bind()
        if (dialogId != null) load(Source.ACTUAL)
    }

    fun setMembers(members: List<Member>, total: Int) {
        this.members = members
        membersCount = total
        bind()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        bind()
    }

    /** While loading, the state line says so. */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        bind()
    }

    /** With the flag, the name opens the dialog itself instead of its actions. */
    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    fun setDialogActionsDelegate(delegate: DialogActionsUiDelegate) {
        actionsDelegate = delegate
    }

    fun createView(container: ViewGroup): View {
        // Inflated without attaching and then added, so view is the header layout itself rather
        // than container.
        val view = LayoutInflater.from(container.context).inflate(R.layout.vkim_dialog_header_info, container, false)
        container.addView(view)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { view.context.toActivity()?.onBackPressed() }
        // Taps before a dialog is loaded are ignored. A chat's avatar opens its actions; for any
        // other dialog, the dialog id is passed as the profile id.
        view.findViewById<View>(R.id.avatar).setOnClickListener {
            val ext = dialog ?: return@setOnClickListener
            if (ext.dialog.isChat()) callback?.onDialogAction(ext) else callback?.onProfileClicked(ext.dialog.id.toLong())
        }
        view.findViewById<View>(R.id.title).setOnClickListener {
            val ext = dialog ?: return@setOnClickListener
            if (flag) callback?.onDialogFlagged(ext) else callback?.onDialogAction(ext)
        }
        view.findViewById<View>(R.id.subtitle).setOnClickListener { dialogId?.let { callback?.onMembersClicked(it.toLong()) } }
        this.view = view
        bind()
        return view
    }

    fun destroyView() {
        // Stops the indicator while the view can still be reached.
        onPause()
        view = null
    }

    /** Stops the typing indicator's animation. */
    fun onPause() {
        (view?.findViewById<TextView>(R.id.subtitle)?.compoundDrawablesRelative?.get(0) as? Animatable)?.stop()
    }

    fun onConfigurationChanged(newConfig: Configuration) = bind()

    fun destroy() {
        destroyView()
        disposables.dispose()
    }

    private fun load(source: Source) {
        val id = dialogId ?: return
        // Cache reads run on the cache scheduler and other sources on the network one, with
        // results handled on the main thread. A result whose id no longer matches dialogId, such
        // as a late answer after setDialog switched dialogs, is dropped. Errors go to
        // RxUtil.errorConsumer.
        engine.submitSingle(DialogExtGetCmd(id, source))
            .subscribeOn(if (source == Source.CACHE) VkExecutors.cacheScheduler() else VkExecutors.networkScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ext ->
                if (ext.dialog.id == dialogId) {
                    dialog = ext
                    bind()
                    callback?.onDialogChanged(ext)
                }
            }, RxUtil.errorConsumer())
            .addTo(disposables)
    }

    private fun bind() {
        val view = view ?: return
        val context = view.context
        val ext = dialog
        val titleView = view.findViewById<TextView>(R.id.title)
        val subtitleView = view.findViewById<TextView>(R.id.subtitle)
        val avatarView = view.findViewById<ImageView>(R.id.avatar)
        view.isEnabled = enabled
        listOf(titleView, subtitleView, avatarView).forEach { it.isEnabled = enabled }
        // The title is empty without a dialog. For the dialog with oneself (its id equals
        // currentUserId) it shows the account's name once setAccount has provided one. Otherwise
        // it shows the formatted dialog name.
        titleView.text = when {
            ext == null -> ""
            ext.dialog.id == currentUserId && profile != null -> profile!!.name
            else -> names.format(ext.dialog, ext.profiles)
        }
        themeBinder.bindTitleColor(view.findViewById(R.id.toolbar), R.attr.header_text)
        titleView.setTextColor(context.resolveColor(R.attr.header_text))
        avatarView.setImageDrawable(if (ext?.dialog?.isCasper() == true) CasperIndicatorDrawable.createLarge(context)
            else context.getDrawable(R.drawable.vkim_avatar_placeholder))

        // Stops the previous bind's indicator before a new one may be set.
        onPause()
        val typing = typing
        var indicator: Drawable? = null
        // The first matching case wins: loading, then typing, then a chat's member count, then the
        // online state of any other dialog. For example, a chat with someone typing shows the
        // typing line, not the count.
        subtitleView.text = when {
            loading -> context.getString(R.string.vkim_header_updating)
            typing != null -> {
                val color = context.resolveColor(R.attr.header_tint)
                indicator = if (typing.isRecording) RecordingDrawable(color) else TypingDrawable(color)
                // The indicator is 18 by 12 dp. The member is non-null because only events with a
                // member are stored.
                indicator.setBounds(0, 0, Screen.dp(18), Screen.dp(12))
                val name = names.format(typing.member!!, ext?.profiles ?: ProfilesSimpleInfo())
                context.getString(if (typing.isRecording) R.string.vkim_header_recording else R.string.vkim_header_typing, name)
            }
            // membersCount both picks the plural form and is the number inserted, e.g. 5 gives the
            // form for 5 with 5 in it.
            ext?.dialog?.isChat() == true -> context.resources.getQuantityString(R.plurals.vkim_header_members, membersCount, membersCount)
            ext != null -> OnlineFormatterExt.format(OnlineFormatter(context), DialogMember(Member(ext.dialog.id)), ext.profiles)
            else -> ""
        }
        subtitleView.setCompoundDrawablesRelative(indicator, null, null, null)
        (indicator as? Animatable)?.start()

        val membersView = view.findViewById<LinearLayout>(R.id.members)
        // The member row is rebuilt from scratch on every bind.
        membersView.removeAllViews()
        for (member in members) {
            val chip = LayoutInflater.from(context).inflate(R.layout.vkim_dialog_header_member, membersView, false) as TextView
            // With no dialog yet, bind returns here at the first member, so the row stays empty.
            chip.text = names.format(member, ext?.profiles ?: return)
            chip.setOnClickListener { callback?.onMemberOpened(member) }
            membersView.addView(chip)
        }
    }
}

interface DialogHeaderInfoComponentCallback {
    fun onProfileClicked(profileId: Long)

    fun onLinkClicked(view: View, authorId: Int, ref: String)

    fun onMemberOpened(member: Member)

    fun onMemberToggled(member: Member, selected: Boolean)

    fun onDialogAction(dialog: DialogExt)

    fun onDialogFlagged(dialog: DialogExt)

    fun onDialogChanged(dialog: DialogExt)

    fun onMembersChanged(membersList: DialogMembersListExt)

    fun onMembersClicked(dialogId: Long)
}
