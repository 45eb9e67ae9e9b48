/*
 * View holder for the chat settings header. The init block looks up each row view once and wires
 * clicks and title edits to AdapterCallback. Each bind() call refreshes texts, visibility and
 * enabled state from a HeaderItem. The trimmed title input is compared with the saved title stored
 * by bind() to decide between onTitleChanged and onTitleNotChanged. During bind() the notification
 * switch listener is detached, so setting the switch from code does not report a change.
 */
package com.vk.im.ui.components.chat_settings.vc

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.UiThread
import com.vk.core.extensions.StringExt
import com.vk.core.network.TimeProvider
import com.vk.core.util.TextWatcherAdapter
import com.vk.extensions.setOnClick
import com.vk.extensions.setVisible
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.MsgShortContentFormatter
import com.vk.im.ui.views.avatars.AvatarView
import com.vk.im.ui.views.settings.LabelSettingsView
import com.vk.im.ui.views.settings.SwitchSettingsView

/**
 * ViewHolder для шапки
 */
@UiThread
class VhHeader(val callback: AdapterCallback, parent: ViewGroup) :
    VhBase<ListItems.HeaderItem>(R.layout.vkim_chat_settings_header, parent) {

    private val avatarView: AvatarView
    private val titleView: EditText
    private val notificationsView: SwitchSettingsView
    private val attachesView : View
    private val searchView: View
    private val pinnedView: View
    private val pinnedMsgSenderView: TextView
    private val pinnedMsgContentView: TextView
    private val linkView: LabelSettingsView
    private val ownerView: View
    private val clearHistoryView: View
    private val returnView: LabelSettingsView
    private val leaveView: LabelSettingsView
    private val casperInfoView: View
    /**
     * A single listener instance, detached and reattached on every bind().
     */
    private val notificationsListener = NotificationsListener()
    private val createCasperView: LabelSettingsView

    private val displayNameFormatter = DisplayNameFormatter()
    private val msgFormatter = MsgShortContentFormatter(parent.context)

    /**
     * Saved title from the last bind, compared against trimmed input. It is null before the first
     * bind, so any text differs from it.
     */
    private var title: String? = null
    /**
     * Cleared only on a bind where canChangeInfo is true, so it stays true across binds while the
     * title cannot be edited.
     */
    private var initialBind: Boolean = true

    init {
        avatarView = itemView.findViewById(R.id.avatar)
        avatarView.setOnClick { callback.onAvatarClick() }

        titleView = itemView.findViewById(R.id.title)
        titleView.addTextChangedListener(object : TextWatcherAdapter() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = s.normalizeTitle()
                // Changes are reported only while the field has focus, so text set by bind()
                // without focus reports onTitleNotChanged. Example: saved "Team", typed " Team "
                // trims to "Team", so it counts as not changed.
                if (title != value && titleView.hasFocus()) {
                    callback.onTitleChanged(value)
                } else {
                    callback.onTitleNotChanged()
                }
            }
        })
        // Focus changes re-run the same check, so losing focus reports onTitleNotChanged even when
        // the text differs.
        titleView.setOnFocusChangeListener({ _, hasFocus -> notifyTitleChanged(titleView.text.normalizeTitle(), hasFocus) })
        titleView.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE)
                callback.onTitleSubmit(titleView.text.normalizeTitle())

            // Returns true for every action id, not only IME_ACTION_DONE, so no editor action goes
            // further.
            true // Не отдаём событие дальше
        }

        attachesView = itemView.findViewById(R.id.attaches)
        attachesView.setOnClick { callback.onAttachesClick() }

        searchView = itemView.findViewById(R.id.search)
        searchView.setOnClick { callback.onSearchClick() }

        pinnedView = itemView.findViewById(R.id.pinned)
        pinnedView.setOnClick { callback.onPinnedMsgClick() }

        pinnedMsgSenderView = itemView.findViewById(R.id.pinned_msg_sender)
        pinnedMsgContentView = itemView.findViewById(R.id.pinned_msg_content)

        notificationsView = itemView.findViewById(R.id.notifications)

        linkView = itemView.findViewById(R.id.link)
        linkView.setOnClick { callback.onInviteLinkClick() }

        ownerView = itemView.findViewById(R.id.owner)
        ownerView.setOnClick { callback.onOwnerClick() }

        clearHistoryView = itemView.findViewById(R.id.clear_history)
        clearHistoryView.setOnClick { callback.onClearHistoryClick() }

        returnView = itemView.findViewById(R.id.return_btn)
        returnView.setOnClick { callback.onReturnClick() }

        leaveView = itemView.findViewById(R.id.leave_btn)
        leaveView.setOnClick { callback.onLeaveClick() }

        casperInfoView = itemView.findViewById(R.id.casper_info)

        createCasperView = itemView.findViewById(R.id.create_casper)
    }

    override fun bind(item: ListItems.HeaderItem) {
        val pce = item.dialog
        val profiles = item.profiles
        val tempTitle = item.tempTitle
        // bind() requires chatSettings to be set; a null value throws here.
        val group = pce.chatSettings!!

        val res = itemView.resources
        // Updated before setText below, so the text watcher compares against the new saved title.
        title = group.title
        casperInfoView.setVisible(pce.isCasper())
        avatarView.bindDialog(pce, profiles)
        avatarView.isEnabled = group.canChangeInfo
        
        // An unsaved edit in tempTitle wins over the saved title, so a re-bind does not discard
        // typing.
        val title = tempTitle ?: group.title
        val oldSelectionStart = titleView.selectionStart
        // The caret is clamped to the new text length. Example: caret at 10 and title "Chat" gives
        // 4.
        val selectionToSet = Math.min(oldSelectionStart, title.length)
        titleView.setText(title)
        titleView.isEnabled = group.canChangeInfo
        val newSelectionStart = titleView.selectionStart
        // setText can move the caret, and a difference means the user's position must be restored.
        val selectionChanged = oldSelectionStart != newSelectionStart

        // On the first editable bind the caret goes to the end and focus is dropped. On later
        // binds the clamped old caret is restored.
        if ((selectionChanged || initialBind) && group.canChangeInfo) {
            if (initialBind) {
                initialBind = false
                titleView.setSelection(titleView.text.length)
                titleView.clearFocus()
            } else {
                titleView.setSelection(selectionToSet)
            }
        }

        attachesView.setVisible(pce.canShowAttaches)

        val time = TimeProvider.currentServerTime()
        // Whether notifications count as enabled depends on the current server time, not the
        // device clock.
        val isEnableNotifications = item.dialog.isNotificationsEnabled(time)
        with(notificationsView) {
            // Detaching first keeps setChecked from triggering NotificationsListener and calling
            // onNotificationsChanged.
            setOnCheckListener(null)
            setChecked(isEnableNotifications)
            setOnCheckListener(notificationsListener)
        }
        // Закрепленное сообщение
        val pinned = pce.pinnedMsg
        if (pinned != null) {
            pinnedView.setVisible(true)
            // The sender name is resolved against the profiles carried by the item.
            pinnedMsgSenderView.text = displayNameFormatter.format(pinned.from, profiles)
            pinnedMsgContentView.text = msgFormatter.format(pinned)
        } else {
            pinnedView.setVisible(false)
        }
        // Переключатель уведомлений
        var isShowNotSendNotifications = false
        val settings = pce.chatSettings
        if (settings != null) {
            // With chatSettings non-null (required above), the switch is shown exactly when
            // canChangeNotifications is true.
            isShowNotSendNotifications = settings.canChangeNotifications
        }
        notificationsView.setVisible(isShowNotSendNotifications)
        // Строка владельца
        ownerView.setVisible(pce.isChannel)
        // Заголовок записи: "Ссылка по приглашению"
        linkView.title = when (pce.isChannel) {
            true -> context.getString(R.string.vkim_channel_invite_link)
            false -> context.getString(R.string.vkim_chat_invite_link)
        }
        // Строка: "Ссылка по приглашению"
        linkView.setVisible(pce.isChannel || group.canSeeInviteLink)
        // Заголовок записи: "Вернуться"
        returnView.title = when (pce.isChannel) {
            true -> context.getString(R.string.vkim_channel_settings_return)
            false -> context.getString(R.string.vkim_chat_settings_members_return)
        }
        // Строка: "Вернуться"
        returnView.setVisible(group.canReturn)
        // Заголовок записи: "Покинуть"
        leaveView.title = when (pce.isChannel) {
            true -> context.getString(R.string.vkim_channel_settings_leave)
            false -> context.getString(R.string.vkim_chat_settings_members_leave)
        }
        // Строка: "Покинуть"
        leaveView.setVisible(group.canLeave)
        // Строка: "Открыть каспер-чат" / "Создать каспер-чат"
        if (StringExt.isNotEmpty(group.casperChatId)) {
            // Строка: "Открыть каспер-чат"
            createCasperView.setVisible(true)
            createCasperView.title = res.getString(R.string.vkim_chat_settings_open_casper_chat)
            createCasperView.setOnClick { callback.onOpenCasperChatClick(group.casperChatId) }
        } else {
            // Строка: "Создать каспер-чат"
            createCasperView.setVisible(item.canCreateCasperChat)
            createCasperView.title = res.getString(R.string.vkim_chat_settings_create_casper_chat)
            createCasperView.setOnClick { callback.onCreateCasperChatClick() }
        }
    }

    /**
     * Only surrounding whitespace is removed; inner spacing and case are kept.
     */
    private fun CharSequence.normalizeTitle(): String {
        return toString().trim()
    }

    // Сообщает, отличается ли введённое название от исходного
    private fun notifyTitleChanged(value: String, hasFocus: Boolean) {
        // Same rule as the text watcher, but focus comes from the listener argument rather than
        // being queried.
        if (title != value && hasFocus) {
            callback.onTitleChanged(value)
        } else {
            callback.onTitleNotChanged()
        }
    }

    private inner class NotificationsListener : SwitchSettingsView.CheckListener {
        override fun onCheckedChanged(view: SwitchSettingsView, isChecked: Boolean, fromUser: Boolean) {
            // The callback runs config_mediumAnimTime milliseconds later on itemView. fromUser is
            // ignored, so any change reaching this listener is reported.
            val delayTime = context.resources.getInteger(android.R.integer.config_mediumAnimTime)
            itemView.postDelayed({ callback.onNotificationsChanged(isChecked) }, delayTime.toLong())
        }
    }
}
