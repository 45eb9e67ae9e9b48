package com.vk.im.ui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.commands.messages.MsgEditCmd
import com.vk.im.engine.commands.messages.MsgSendCmd
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgSendSource
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.common.showErrorToast
import com.vk.im.ui.components.msg_send.picker.PickerComponent
import com.vk.im.ui.components.msg_send.recording.AudioRecordComponent
import com.vk.im.ui.q.h.e.MentionsController
import com.vk.im.ui.views.RichEditText
import com.vk.navigation.ActivityLauncher
import io.reactivex.disposables.CompositeDisposable

/**
 * The dialog screen's input bar in [container]: a text field (in a chat, `@` mentions its members through
 * [MentionsController]), an attach button that opens the picker on its location page ([PickerComponent]), a voice
 * button that records while held ([AudioRecordComponent]) and a send button. The engine sends what they give
 * ([MsgSendCmd]) with the screen's forwarded messages and the message it replies to, or, while the screen edits a
 * message, sets its text ([MsgEditCmd]).
 */
class InputBarVc(private val fragment: ImDialogFragment, container: ViewGroup) : PickerComponent.SendHandler,
    AudioRecordComponent.RecordListener {
    private val engine = ImEngine.instance
    private val dialogId = fragment.dialog.dialog.id
    private val view = LayoutInflater.from(container.context).inflate(R.layout.vkim_input_bar, container, false)
    val edit: RichEditText = view.findViewById(R.id.writebar_edit)
    val picker = PickerComponent(fragment.requireActivity(), 0, ImBridge.instance, engine, ActivityLauncher { fragment.requireContext() })
    val audioRecord = AudioRecordComponent(fragment.requireActivity(), ImBridge.instance, dialogId)
    private val mentions = MentionsController(engine, dialogId, view, object : MentionsController.MentionsHost {
        override val isAvailable: Boolean get() = fragment.isAdded
        override val isBlocked: Boolean get() = !fragment.dialog.dialog.isChat()
    })
    private val disposables = CompositeDisposable()

    init {
        container.addView(view)
        picker.setSendHandler(this)
        audioRecord.setListener(this)
        audioRecord.setHintVisible(true)
        view.findViewById<View>(R.id.attach).setOnClickListener { picker.showLocation(null, MsgSendSource.Default) }
        view.findViewById<View>(R.id.voice).setOnTouchListener { _, event -> audioRecord.onVoiceBtnTouch(event) }
        view.findViewById<View>(R.id.send).setOnClickListener { if (send(edit.text.toString(), emptyList())) edit.setText("") }
    }

    /** Sends [text] with [attaches]; false when there is nothing to send. A failed send puts [text] back in an empty field. */
    private fun send(text: String, attaches: List<Attach>): Boolean {
        val edited = fragment.editMsg
        val fwd = fragment.forwardMsgIds
        val cmd: ImEngineCmd<Msg> = when {
            edited != null && attaches.isEmpty() -> if (text.isBlank()) return false else MsgEditCmd(edited, text.trim())
            text.isBlank() && attaches.isEmpty() && fwd?.isNotEmpty() != true -> return false
            else -> MsgSendCmd(dialogId, text.trim(), attaches, fwd, fragment.replyMsg)
        }
        fragment.onMsgSent()
        engine.runCmd(cmd, disposables, { e ->
            e.showErrorToast()
            if (edit.text.isNullOrEmpty()) edit.setText(text)
        })
        return true
    }

    override fun getCaption(): CharSequence = edit.text ?: ""

    override fun sendAttaches(caption: CharSequence, attaches: List<Attach>, trackCode: String?, source: MsgSendSource) {
        if (send(caption.toString(), attaches)) edit.setText("")
    }

    override fun onLongPressSendAttaches(caption: CharSequence, attaches: List<Attach>, trackCode: String?, source: MsgSendSource,
                                         view: View, onCloseCallback: (() -> Unit)?) = sendAttaches(caption, attaches, trackCode, source)

    override fun onRecordSent(msg: AttachAudioMsg?) {
        msg?.let { send("", listOf(it)) }
    }

    override fun onRecordSentWithView(msg: AttachAudioMsg?, view: View) {
        onRecordSent(msg)
        audioRecord.releaseVc(true)
    }

    override fun onRecordProgress() {}

    override fun onRecordShown() {}

    override fun onRecordCancelled() {}

    override fun onRecordFinished() {}

    override fun onRecordReleased(fromUser: Boolean) {}

    /** A kept record stays in the recorder's overlay until sent or dropped there. */
    override fun onRecordReady(msg: AttachAudioMsg?) {}

    override fun shouldInterceptTouch(): Boolean = false

    fun onStart() = picker.onStart()

    fun onStop() = picker.onStop()

    fun onResume() {
        picker.onResume()
        audioRecord.onShow()
        mentions.onResume()
    }

    fun onPause() {
        picker.onPause()
        audioRecord.onHide()
        mentions.onPause()
    }

    fun release() {
        disposables.dispose()
        mentions.onDetach()
        mentions.onDestroy()
    }
}
