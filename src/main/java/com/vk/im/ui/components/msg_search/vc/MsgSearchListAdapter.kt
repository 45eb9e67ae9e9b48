/*
 * Maps each search list model class registered in init to the factory that builds its view holder,
 * so one list can mix found messages, offline and title rows, peers and hints.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.vk.im.ui.views.adapter_delegate.DelegationAdapter

/**
 * Each factory reads this.callback when it creates a holder, so a reassigned callback reaches
 * holders created after the change.
 */
internal class MsgSearchListAdapter(
    var callback: VcCallback,
    private val layoutInflater: LayoutInflater
) : DelegationAdapter(true) {

    /**
     * Handed to every VhHints, so all of them draw views from this one pool.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    init {
        register(FoundMsgModel::class.java,
            { parent ->
                VhMsgSearch.factory.create(layoutInflater, parent, this.callback)
            }
        )

        register(OfflineModel::class.java,
            { parent ->
                VhOffline.factory.create(layoutInflater, parent, this.callback)
            }
        )

        register(PeerModel::class.java,
            { parent ->
                VhPeer.factory.create(layoutInflater, parent, this.callback)
            }
        )

        register(RecentTitleModel::class.java,
            { parent ->
                VhRecentTitle.factory.create(layoutInflater, parent, this.callback)
            }
        )

        register(SearchInMsgsModel::class.java,
            { parent ->
                VhSearchInMsgs.factory.create(layoutInflater, parent, this.callback)
            }
        )

        // A MsgSearchAdapterModels item becomes one VhHints row, which receives the shared
        // viewPool and the adapter's sharedState() along with the callback.
        register(MsgSearchAdapterModels::class.java,
            { parent ->
                VhHints.factory.create(layoutInflater, parent, viewPool, sharedState(), this.callback)
            }
        )

        register(MsgSearchHintModel::class.java,
            { parent ->
                VhMsgSearchHint.factory.create(layoutInflater, parent, this.callback)
            }
        )
    }
}
