/*
 * Hosts the audio-attachment history of one dialog. onCreateView builds the component with the
 * engine, bridge, screen width and audio player, gives it the dialog id from the arguments and
 * returns its view. onDestroyView releases it.
 */
package com.vk.im.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.Screen
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.attaches.MediaType
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.attaches_history.attaches.AudioAttachesComponent
import com.vk.im.ui.media.audio.AudioPlayer

/** The attachment history of the dialog [ImDialogFragment.DIALOG_ID] (from its settings): its audios. */
class AttachesHistoryFragment : FragmentImpl() {
    /**
     * Readable from outside, but only this fragment assigns it, once per created view.
     */
    lateinit var audio: AudioAttachesComponent
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        audio = AudioAttachesComponent(ImEngine.instance, ImBridge.instance, requireContext(), MediaType.AUDIO,
            Screen.displayWidth(requireContext()), AudioPlayer.instance)
        // Set before createView is called; requireArguments throws when the fragment has no
        // arguments.
        audio.dialogId = requireArguments().getInt(ImDialogFragment.DIALOG_ID)
        // With no container, a new FrameLayout serves as the parent passed to createView.
        return audio.createView(container ?: FrameLayout(requireContext()), savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each view creation makes a new component, so each view's component is released here.
        audio.release()
    }
}
