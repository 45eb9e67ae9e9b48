package com.vk.newsfeed.posting.viewpresenter.settings

import android.annotation.SuppressLint
import android.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import com.vk.core.dialogs.actionspopup.ActionsPopup
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ItemClickListener
import com.vk.core.util.TimeUtils
import com.vk.core.view.TintTextView
import com.vk.dto.newsfeed.PostTopic
import com.vk.extensions.isVisible
import com.vk.extensions.setTextColorAttr
import com.vk.extensions.visible
import com.vk.medianative.R
import com.vk.newsfeed.controllers.PostsController
import com.vk.newsfeed.posting.PostingSettingsPresenterContract
import com.vk.newsfeed.posting.PostingSettingsViewContract
import com.vk.newsfeed.posting.popup.PopupMenuAdapter
import com.vk.newsfeed.posting.popup.PopupMenuItem
import java.util.Date

class SettingsPostingView(private val fragmentManager: FragmentManager) :
    PostingSettingsViewContract,
    View.OnClickListener,
    ItemClickListener<PopupMenuItem> {

    /**
     * Popup item ids matched in onItemClick; one listener serves all three menus, so each id must
     * be unique across all lists.
     */
    companion object {
        private const val POSTPONE_CHANGE = 0
        private const val POSTPONE_REMOVE = 1
        private const val COPYRIGHT_CHANGE = 2
        private const val COPYRIGHT_DELETE = 3
        private const val TOPIC_CHANGE = 4
        private const val TOPIC_DELETE = 5
    }

    /**
     * Built at construction through AppContextHolder, so the holder's context must already be set
     * when this view is created.
     */
    private val postponeItems = listOf(
        PopupMenuItem(POSTPONE_CHANGE, AppContextHolder.context.getString(2131888975)),
        PopupMenuItem(POSTPONE_REMOVE, AppContextHolder.context.getString(2131888976))
    )

    private val copyrightItems = listOf(
        PopupMenuItem(COPYRIGHT_CHANGE, AppContextHolder.context.getString(2131888977)),
        PopupMenuItem(COPYRIGHT_DELETE, AppContextHolder.context.getString(2131888980))
    )

    private val topicItems = listOf(
        PopupMenuItem(TOPIC_CHANGE, AppContextHolder.context.getString(2131888978)),
        PopupMenuItem(TOPIC_DELETE, AppContextHolder.context.getString(2131888981))
    )

    /**
     * Set in init and cleared in onDestroyView; every access uses a safe call, so calls outside
     * that window are ignored.
     */
    private var postponeSettingsText: TintTextView? = null
    private var cardView: TintTextView? = null
    private var dateView: TintTextView? = null
    private var copyrightView: TintTextView? = null
    private var topicView: TintTextView? = null
    private var copyrightSwitchView: TintTextView? = null

    /**
     * Stays null until setPresenter; every call goes through a safe call, so events before then
     * are dropped.
     */
    private var presenter: PostingSettingsPresenterContract? = null

    private lateinit var postponeDelegate: PostingPostponeDelegate

    /**
     * Built on first use and anchored to the view held at that moment; the non-null assertion
     * means first use must come after init.
     */
    private val postponeMenu by lazy {
        val builder = ActionsPopup.Builder(postponeSettingsText!!, true)
        builder.setAdapter(dateMenuAdapter)
        builder.build()
    }

    private val copyrightMenu by lazy {
        val builder = ActionsPopup.Builder(copyrightView!!, true)
        builder.setAdapter(copyrightMenuAdapter)
        builder.build()
    }

    private val topicMenu by lazy {
        val builder = ActionsPopup.Builder(topicView!!, true)
        builder.setAdapter(topicsMenuAdapter)
        builder.build()
    }

    /**
     * Created in init and read by the lazy menus, so no menu may be built before init.
     */
    private lateinit var dateMenuAdapter: PopupMenuAdapter
    private lateinit var copyrightMenuAdapter: PopupMenuAdapter
    private lateinit var topicsMenuAdapter: PopupMenuAdapter

    private var container: View? = null

    /**
     * Uses one attribute for background, drawables and text, giving the plain look.
     */
    private fun applyPlainTint(view: TintTextView?) {
        view?.apply {
            setDynamicBackgroundTint(2130968610)
            setDynamicDrawableTint(2130968610)
            setTextColorAttr(2130968610)
        }
    }

    /**
     * Accent look: the background and text use their own attributes, and both side drawables share
     * one resolved color.
     */
    private fun applyAccentTint(view: TintTextView?) {
        view?.apply {
            setDynamicBackgroundTint(2130969362)
            setDrawableLeftTint(VKThemeHelper.resolveColor(2130969172))
            setDrawableRightTint(VKThemeHelper.resolveColor(2130969172))
            setTextColorAttr(2130970011)
        }
    }

    /**
     * Adapters are filled before the views are wired, so a click that opens a menu always finds
     * items.
     */
    override fun init(view: View) {
        dateMenuAdapter = PopupMenuAdapter(this)
        dateMenuAdapter.setItems(postponeItems)

        copyrightMenuAdapter = PopupMenuAdapter(this)
        copyrightMenuAdapter.setItems(copyrightItems)

        topicsMenuAdapter = PopupMenuAdapter(this)
        topicsMenuAdapter.setItems(topicItems)

        val settingsGroup = view.findViewById<ViewGroup>(2131364480)
        // The delegate goes to the presenter at once; if no presenter is set yet, this hand-off is
        // skipped and never retried.
        postponeDelegate = PostingPostponeDelegate(view.context, fragmentManager).apply {
            presenter?.setPostponeDelegate(this)
        }
        val optionsGroup = view.findViewById<ViewGroup>(2131364461)
        val extrasGroup = view.findViewById<ViewGroup>(2131364451)

        container = view.findViewById(R.id.settings_container)
        copyrightSwitchView = (view.findViewById<TintTextView>(R.id.copyright_switch))
            .apply { applyPlainTint(this); setOnClickListener(this@SettingsPostingView) }
        postponeSettingsText = (view.findViewById<TintTextView>(R.id.postpone)).apply {
            setOnClickListener(this@SettingsPostingView)
        }
        cardView = (view.findViewById<TintTextView>(R.id.card)).apply {
            setOnClickListener(this@SettingsPostingView)
        }
        dateView = (view.findViewById<TintTextView>(R.id.date_picker)).apply {
            setOnClickListener(this@SettingsPostingView)
        }
        copyrightView = (view.findViewById<TintTextView>(R.id.copyright)).apply {
            setOnClickListener(this@SettingsPostingView)
        }
        topicView = (view.findViewById<TintTextView>(R.id.topic)).apply {
            setOnClickListener(this@SettingsPostingView)
        }

        applyAccentTint(postponeSettingsText)
        applyAccentTint(cardView)
        applyAccentTint(dateView)
        applyAccentTint(topicView)
        // Called last, so the presenter sees every view bound and may call the setters right away.
        presenter?.onStart()
    }

    fun getPresenter(): PostingSettingsPresenterContract? = presenter

    fun setPresenter(presenter: PostingSettingsPresenterContract) {
        this.presenter = presenter
    }

    /**
     * Any item from any menu lands here; the id, not the position, picks the presenter call.
     */
    override fun onItemClick(item: PopupMenuItem, position: Int) {
        when (item.id) {
            POSTPONE_CHANGE -> presenter?.onPostponeChangeClick()
            POSTPONE_REMOVE -> presenter?.onPostponeRemoveClick()
            COPYRIGHT_CHANGE -> presenter?.onCopyrightChangeClick()
            COPYRIGHT_DELETE -> presenter?.onCopyrightDeleteClick()
            TOPIC_CHANGE -> presenter?.onTopicChangeClick()
            TOPIC_DELETE -> presenter?.onTopicDeleteClick()
        }
        // All three are dismissed whatever was chosen; this also creates any lazy menu not built
        // yet.
        postponeMenu.dismiss()
        copyrightMenu.dismiss()
        topicMenu.dismiss()
    }

    /**
     * Each query returns false when its view is not bound, such as before init or after
     * onDestroyView.
     */
    override fun isPostponeShown() = postponeSettingsText?.isVisible ?: false
    override fun isDateShown() = dateView?.isVisible ?: false
    override fun isCopyrightShown() = copyrightView?.isVisible ?: false
    override fun isTopicShown() = topicView?.isVisible ?: false
    override fun isCardShown() = cardView?.isVisible ?: false

    override fun setPostponeVisible(visible: Boolean) {
        postponeSettingsText?.visible(visible)
    }

    override fun setDateVisible(visible: Boolean) {
        dateView?.visible(visible)
    }

    override fun setCopyrightVisible(visible: Boolean) {
        copyrightView?.visible(visible)
    }

    override fun setTopicVisible(visible: Boolean) {
        topicView?.visible(visible)
    }

    override fun setCardVisible(visible: Boolean) {
        cardView?.visible(visible)
    }

    /**
     * Hides or shows the whole settings container, whatever the visibility of each control.
     */
    override fun setVisible(visible: Boolean) {
        container?.visible(visible)
    }

    override fun setCopyrightSwitchVisible(visible: Boolean) {
        copyrightSwitchView?.visible(visible)
    }

    /**
     * For the card, the default text gets the accent tint and the selected text gets the plain
     * tint.
     */
    override fun setCardTextDefault() {
        cardView?.apply {
            text = context?.getString(2131888412)
        }
        applyAccentTint(cardView)
    }

    override fun setCardTextSelected() {
        cardView?.apply {
            text = context?.getString(2131888413)
        }
        applyPlainTint(cardView)
    }

    /**
     * For the date, the mapping is the other way round from the card: the default is plain and the
     * selected state is accent.
     */
    override fun setDateTextDefault() {
        dateView?.apply {
            text = context?.getString(2131888950)
        }
        applyPlainTint(dateView)
    }

    override fun setDateTextSelected() {
        dateView?.apply {
            text = context?.getString(2131888426)
        }
        applyAccentTint(dateView)
    }

    override fun setPostponeTextDefault() {
        postponeSettingsText?.apply {
            text = context?.getString(2131888983)
        }
        applyAccentTint(postponeSettingsText)
    }

    override fun setTopicTextDefault() {
        topicView?.apply {
            text = context?.getString(2131888994)
        }
        applyAccentTint(topicView)
    }

    /**
     * The label is "<date> <at-word> <time>". The date part gets whole seconds as an Int: for
     * example, 1,700,000,000,123 ms becomes 1,700,000,000. If the at-word is missing, an empty
     * string leaves two spaces. Only the first character is uppercased, using the default locale.
     * The string always holds the spaces, so it is never empty.
     */
    @SuppressLint("SetTextI18n")
    override fun setPostponeDate(date: Date) {
        val atText = postponeSettingsText?.context?.getString(R.string.date_at) ?: ""
        val string = "${TimeUtils.formatDate((date.time / 1000).toInt())} $atText ${PostingPostponeDelegate.timeFormat.format(date)}"
        postponeSettingsText?.apply {
            text = string.substring(0, 1).toUpperCase() + string.substring(1)
        }
        applyPlainTint(postponeSettingsText)
    }

    /**
     * Shows the chosen topic's title, and the plain tint marks it as set.
     */
    override fun setTopic(topic: PostTopic) {
        topicView?.apply {
            text = topic.title
        }
        applyPlainTint(topicView)
    }

    /**
     * Dispatches by view id; init registers all six views with this listener, and an unknown or
     * null id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.postpone -> presenter?.onPostponeClick()
            R.id.card -> presenter?.onCardClick()
            R.id.date_picker -> presenter?.onDateClick()
            R.id.copyright_switch -> presenter?.onCopyrightSwitchClick()
            R.id.copyright -> presenter?.onCopyrightClick()
            R.id.topic -> presenter?.onTopicClick()
        }
    }

    /**
     * Shows nothing when the topic view or its context is missing; the chosen topic goes back to
     * the presenter through the callback.
     */
    override fun showTopicsSelectionDialog(topics: List<PostTopic>, currentTopicId: Int) {
        topicView?.apply {
            context?.let { context ->
                PostsController.showTopicsSelectionDialog(context, topics, currentTopicId) {
                    presenter?.onTopicSelected(it)
                }
            }
        }
    }

    /**
     * The presenter is stopped first, while the views are still held, and only then are the
     * references cleared.
     */
    override fun onDestroyView() {
        presenter?.onStop()
        copyrightSwitchView = null
        postponeSettingsText = null
        cardView = null
        dateView = null
        copyrightView = null
        topicView = null
        container = null
    }

    /**
     * The three show methods build their popups on first call, so they need init to have bound the
     * anchor views.
     */
    override fun showPostponeMenu() {
        postponeMenu.show()
    }

    override fun showCopyrightMenu() {
        copyrightMenu.show()
    }

    override fun showTopicMenu() {
        topicMenu.show()
    }

}
