/*
 * Shows a bottom sheet of mention suggestions for one dialog and inserts the member the user picks
 * into the write bar's RichEditText. SuggestionsSupplierImpl is handed to MentionsManager. Its
 * onQuery passes the query to DialogMentionComponent and asks for the sheet. The component's
 * callback then shows or hides the sheet once suggestions load, and inserts the formatted name
 * when a member is selected. Every show or hide only sets shouldShow and then goes through
 * updateVisibility, which inflates the sheet from a ViewStub the first time it must appear.
 */
package com.vk.im.ui.q.h.e

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.ui.VkBottomSheetBehavior
import com.vk.core.util.Screen
import com.vk.core.util.toActivity
import com.vk.extensions.isVisible
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Suggestion
import com.vk.im.ui.R
import com.vk.im.ui.components.dialog_mention.DialogMentionComponent
import com.vk.im.ui.components.dialog_mention.DialogMentionComponentCallback
import com.vk.im.ui.formatters.MentionNameFormatter
import com.vk.im.ui.utils.mentions.MentionSuggestionsSupplier
import com.vk.im.ui.utils.mentions.MentionsManager
import com.vk.im.ui.views.RichEditText

class MentionsController(
    private val imEngine: ImEngine,
    private val dialogId: Int,
    private val rootView: View,
    private val host: MentionsHost
) {

    /**
     * isAvailable gates every visibility change in updateVisibility, and isBlocked makes onQuery
     * reject queries.
     */
    interface MentionsHost {
        val isAvailable: Boolean
        val isBlocked: Boolean
    }

    private val editText: RichEditText = rootView.findViewById(R.id.writebar_edit)
    private var mentionsManager: MentionsManager = MentionsManager(editText, SuggestionsSupplierImpl())
    private var mentionComponent: DialogMentionComponent = DialogMentionComponent(imEngine)

    /**
     * Set only at the end of inflate(). mentionsLayout and bottomSheetBehavior are lateinit and
     * may be read only once this is true.
     */
    private var inflated = false
    private lateinit var mentionsLayout: CoordinatorLayout
    private lateinit var bottomSheetBehavior: VkBottomSheetBehavior<RecyclerView>
    /**
     * The requested state. The sheet is actually visible only when this is true and the screen is
     * portrait or a tablet.
     */
    private var shouldShow = false

    init {
        mentionComponent.setCallback(object : DialogMentionComponentCallback {
            override fun onSuggestionLoaded(suggestion: Suggestion) {
                // A null or empty item list hides the sheet, so a query with no matches leaves
                // nothing on screen.
                if (suggestion.getResult().getItems().isNullOrEmpty()) {
                    hide()
                }
                else {
                    show()
                }
            }

            override fun onMemberSelected(member: Member, profilesInfo: ProfilesInfo) {
                val text = MentionNameFormatter.format(member, profilesInfo)
                mentionsManager.insertMention(member, text)
            }
        })
    }

    private fun hide() {
        shouldShow = false
        updateVisibility()
    }

    private fun show() {
        shouldShow = true
        updateVisibility()
    }

    private fun inflate() {
        // A ViewStub can be inflated only once, so repeated calls must return here.
        if (inflated) {
            return
        }
        val stub = rootView.findViewById<ViewStub>(R.id.mentions_container_stub)
        val inflatedView = stub.inflate()
        val mentionsContainer = inflatedView.findViewById<ViewGroup>(R.id.mentions_container)!!
        mentionsContainer.addView(mentionComponent.createView(mentionsContainer, null))
        mentionsLayout = inflatedView.findViewById(R.id.mentions_cl)

        (mentionsContainer.layoutParams as CoordinatorLayout.LayoutParams).behavior!!.let { behavior ->
            bottomSheetBehavior = behavior as VkBottomSheetBehavior<RecyclerView>
        }

        // bottomSheetBehavior comes from the container's CoordinatorLayout params above, which
        // must hold a VkBottomSheetBehavior or the !! or the cast throws. When the user swipes the
        // sheet away, hide() resets shouldShow so the layout also goes GONE.
        bottomSheetBehavior.setBottomSheetCallback(object : VkBottomSheetBehavior.BottomSheetCallback {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // 5 — шторка скрыта
                if (newState == 5) {
                    hide()
                }
            }
        })
        // Being hideable lets the sheet be swiped away. It starts collapsed and peeks 160 dp,
        // which Screen.dp converts to pixels.
        bottomSheetBehavior.setHideable(true)
        // 4 — шторка свёрнута
        bottomSheetBehavior.setState(4)
        bottomSheetBehavior.setPeekHeight(Screen.dp(160))
        inflated = true
    }

    private fun updateVisibility() {
        // While the host is unavailable nothing changes on screen, though shouldShow keeps the
        // last request.
        if (!host.isAvailable) {
            return
        }
        val activity = rootView.context.toActivity()
        // Example: on a phone in landscape, visible is false even right after show(), so the sheet
        // is set GONE.
        val visible = shouldShow && (Screen.isPortrait(activity) || Screen.isTablet(activity))
        // Before inflation there is nothing to hide, so the stub is not inflated just to stay
        // hidden.
        if (!visible && !inflated) {
            return
        }
        if (!inflated) {
            inflate()
        }
        mentionsLayout.visibility = if (visible) View.VISIBLE else View.GONE
        // The collapse 300 ms after hiding means the next show starts from the collapsed peek
        // rather than from where the user left the sheet.
        if (!visible) {
            // Сворачиваем шторку (4) с задержкой
            mentionsLayout.postDelayed({ bottomSheetBehavior.setState(4) }, 300)
        }
    }

    private inner class SuggestionsSupplierImpl : MentionSuggestionsSupplier {
        override val isShown: Boolean
            get() = if (!inflated) false else mentionsLayout.isVisible()

        override fun onQuery(query: String): Boolean {
            // When blocked, the query is rejected with false and nothing is loaded or shown.
            if (host.isBlocked) {
                return false
            }
            mentionComponent.setQuery(dialogId, query)
            // The sheet is requested right away. onSuggestionLoaded then hides it if the loaded
            // result is empty.
            shouldShow = true
            updateVisibility()
            return true
        }

        override fun onDismiss() {
            // Dialog id 0 and a null query clear the component's query before the sheet is hidden.
            mentionComponent.setQuery(0, null)
            hide()
        }
    }

    fun onResume() {
        mentionComponent.onResume()
    }

    fun onPause() {
        mentionComponent.onPause()
    }

    fun getHost(): MentionsHost {
        return host
    }

    fun getDialogId(): Int {
        return dialogId
    }

    fun onDetach() {
        mentionComponent.onDetach()
    }

    fun onDestroy() {
        mentionComponent.onDestroy()
    }
}
