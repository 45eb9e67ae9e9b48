/*
 * Shows a narrative screen as a single text view built from the title and source in its arguments.
 * The Builder fills those arguments from a narrative and from the place the screen was opened
 * from.
 */
package com.vk.stories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.narratives.Narrative
import com.vk.navigation.Navigator

/** The screen of a narrative's stories. */
class NarrativeFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // When a key is absent, getString returns null and the template prints the word null in
        // its place.
        return TextView(inflater.context).apply { text = "${args.getString("title")} (${args.getString("source")})" }
    }

    class Builder(narrative: Narrative, source: StoriesController.SourceType) : Navigator(NarrativeFragment::class.java) {
        init {
            args.putInt("owner_id", narrative.ownerId)
            args.putInt("id", narrative.id)
            args.putString("title", narrative.title)
            // The source is stored by its enum name, for example FAVE.
            args.putString("source", source.name)
        }
    }
}
