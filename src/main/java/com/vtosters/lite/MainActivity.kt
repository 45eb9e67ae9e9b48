/*
 * Builds a scrolling column of buttons, one for each entry of the screens list. A tap runs that
 * entry's lambda, which opens a screen through a Navigator or builder, shows a picker, or opens
 * the messenger's dialog list. Entries that need an id read it from the default shared preferences
 * when tapped. A changed setting therefore applies on the next tap, without restarting the
 * activity.
 */
package com.vtosters.lite

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.vk.bridges.AuthBridge
import com.vk.core.util.ToastUtils
import com.vk.discover.DiscoverDataProvider
import com.vk.dto.common.Good
import com.vk.dto.music.Section
import com.vk.im.ui.bridges.ImBridge
import com.vk.libvideo.VideosFragment
import com.vk.market.orders.MarketCartFragment
import com.vk.market.orders.MarketOrdersFragment
import com.vk.market.picker.GoodsPickerHelper
import com.vk.media.camera.CameraFragment
import com.vk.music.fragment.AudioPlayerFragment
import com.vk.music.fragment.MusicCatalogFragment
import com.vk.music.fragment.MusicFragment
import com.vk.music.fragment.MusicSearchFragment
import com.vk.music.podcasts.page.PodcastFragment
import com.vk.music.stories.MusicCatalogSelector
import com.vk.navigation.Navigator
import com.vk.newsfeed.DiscoverFeedFragment
import com.vk.newsfeed.posting.PostingFragment
import com.vk.newsfeed.postpreview.PostPreviewFragment
import com.vtosters.lite.fragments.market.GoodFragment

/** The launcher: the app's screens open from here, each through the app's own navigation. */
class MainActivity : VKActivity() {

    /** One entry per screen: its title and what opens it. */
    private val screens: List<Pair<Int, () -> Unit>> = listOf(
        R.string.videos to { Navigator(VideosFragment::class.java).open(this) },
        R.string.camera to { Navigator(CameraFragment::class.java).open(this) },
        R.string.screen_discover to { DiscoverFeedFragment.Builder(DiscoverDataProvider.DiscoverId.createDefault()).open(this) },
        R.string.screen_post_preview to {
            // The owner_id query is built from the current user's id at the moment of the tap.
            PostPreviewFragment.Builder(1, "owner_id=${AuthBridge.get().currentUserId()}").open(this)
        },
        R.string.market_cart_screen to {
            // Reads the group id when tapped, and uses 1 when the setting is absent.
            MarketCartFragment.CartNavigator(PreferenceManager.getDefaultSharedPreferences(this).getInt(MARKET_GROUP_SETTING, 1)).open(this)
        },
        R.string.market_orders_screen to { Navigator(MarketOrdersFragment::class.java).open(this) },
        R.string.market_goods_picker_screen to {
            // The picker's result opens the good screen only when it is a Good; any other result
            // is ignored.
            GoodsPickerHelper.show(this) { good -> if (good is Good) GoodFragment.Builder(GoodFragment.Builder.Source.fave, good).open(this) }
        },
        R.string.music_player to { AudioPlayerFragment.AudioPlayerNavigator().open(this) },
        R.string.music_my to { MusicFragment.Builder(AuthBridge.get().currentUserId()).open(this) },
        R.string.music_top to { MusicFragment.Builder(Section("top_audios", Section.Type.top_audios)).open(this) },
        R.string.music_search to { MusicSearchFragment.Builder().open(this) },
        R.string.music_catalog to { MusicCatalogFragment.Builder().open(this) },
        R.string.music_podcast to {
            // Reads the podcast owner from its setting when tapped, and falls back to 1.
            PodcastFragment.Builder(PreferenceManager.getDefaultSharedPreferences(this).getInt(PodcastFragment.OWNER_SETTING, 1)).open(this)
        },
        R.string.music_story_picker to { MusicCatalogSelector().show(this, { ToastUtils.showToast(it.toString()) }, null) },
        R.string.posting_group_screen to {
            // The stored id is negated. A setting of 5 opens posting for owner -5, and with no
            // setting the owner is -1.
            PostingFragment.Builder(-PreferenceManager.getDefaultSharedPreferences(this).getInt(POSTING_GROUP_SETTING, 1)).open(this)
        },
        R.string.vkim_dialogs_title to { ImBridge.instance.getNavigator().openDialogs(this) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // Buttons appear in the same order as the screens list.
        for ((title, open) in screens) {
            val button = Button(this)
            button.setText(title)
            // Each click runs the lambda again, so settings and the current user are read fresh
            // every time.
            button.setOnClickListener { open() }
            list.addView(button)
        }
        // The column is placed in a ScrollView so that every button stays reachable when the list
        // is taller than the screen.
        setContentView(ScrollView(this).apply { addView(list) })
    }

    companion object {
        /** The setting that names the group whose cart the launcher opens (group 1 unless set). */
        const val MARKET_GROUP_SETTING = "market_group_id"

        /** The setting that names the community whose wall the launcher's new post goes to (1 unless set). */
        const val POSTING_GROUP_SETTING = "posting_group_id"
    }
}
