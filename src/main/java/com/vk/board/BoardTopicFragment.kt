/*
 * Shows a board topic as a line of text built from three ints that Builder writes into the
 * navigator's args and onCreateView reads back under the same keys.
 */
package com.vk.board

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.navigation.Navigator

/** The screen of a group's board topic, from a comment on. */
class BoardTopicFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        return TextView(inflater.context).apply {
            // Group 5, topic 12 and offset 40 give "topic -5_12, from 40"; a key that is missing
            // reads as 0.
            text = "topic -${args.getInt("group_id")}_${args.getInt("topic_id")}, from ${args.getInt("offset")}"
        }
    }

    class Builder(groupId: Int, topicId: Int, offset: Int) : Navigator(BoardTopicFragment::class.java) {
        init {
            args.putInt("group_id", groupId)
            args.putInt("topic_id", topicId)
            args.putInt("offset", offset)
        }
    }
}
