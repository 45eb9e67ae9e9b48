/*
 * Shows one line of text naming the episode by owner and track id, both read from the arguments
 * that Builder fills.
 */
package com.vk.music.podcasts.episode

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.navigation.NavigatorKeys
import com.vk.navigation.Navigator

/** The screen of a podcast episode. */
class PodcastEpisodeFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // getInt gives 0 for a missing key, so arguments without these ids show podcast 0_0.
        return TextView(inflater.context).apply { text = "podcast ${args.getInt("owner_id")}_${args.getInt("track_id")}" }
    }

    class Builder(ownerId: Int, trackId: Int) : Navigator(PodcastEpisodeFragment::class.java) {
        init {
            args.putInt("owner_id", ownerId)
            args.putInt("track_id", trackId)
        }

        fun setRef(ref: String?) = apply { args.putString(NavigatorKeys.REF, ref) }

        /** The key that opens a private episode. */
        fun setAccessKey(accessKey: String?) = apply { args.putString("access_key", accessKey) }

        /**
         * Writes over the owner id given to the constructor, so the later value is the one shown.
         */
        fun setOwnerId(ownerId: Int) = apply { args.putInt("owner_id", ownerId) }

        fun show(activity: Activity) = open(activity)
    }
}
