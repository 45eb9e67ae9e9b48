package com.vk.newsfeed.posting.viewpresenter.settings

import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import com.vk.dto.newsfeed.PostTopic
import com.vk.extensions.visible
import com.vk.newsfeed.posting.PostingContractsSettingsPresenter
import com.vk.newsfeed.posting.PostingContractsSettingsView
import com.vk.newsfeed.posting.PostingPresenter
import com.vk.newsfeed.posting.PostingSettingsPresenterContract
import com.vk.newsfeed.posting.copyright.CopyrightPostingController
import com.vtosters.lite.R
import java.util.Date

/**
 * Joins the settings' presenter and their rows, which speak two pairs of contracts: the clicks on the rows and
 * their menus go to the [presenter] (the source link to its dialog), and the presenter's calls go to the rows and
 * to the options panel of [root]. [model] keeps the settings.
 */
class SettingsPostingJoin(
    private val root: View,
    private val rows: SettingsPostingView,
    private val model: PostingPresenter
) : PostingContractsSettingsView, PostingSettingsPresenterContract, CopyrightPostingController.CopyrightLinkListener {

    /**
     * Must be assigned before any tap, resetOptions or lifecycle call; the click lambdas read it
     * only when they run, so building the join does not need it.
     */
    lateinit var presenter: PostingContractsSettingsPresenter
    /**
     * Reports a chosen link back through onLinkChosen; it is disposed in onStop.
     */
    private val copyright = CopyrightPostingController(this)
    private val panel = root.findViewById<View>(2131364461)
    private val topicHint = root.findViewById<View>(R.id.posting_topic_hint)
    /**
     * CheckedTextView does not toggle on a tap by itself, so nothing changes here unless the
     * presenter answers with setDateEnabled; the same holds for the other boxes.
     */
    private val date = option(R.id.posting_option_date) { presenter.setDateEnabled(!isDateChecked()) }
    private val comments = option(R.id.posting_option_comments) { presenter.setCommentsEnabled(!isCommentsChecked()) }
    /**
     * The repeat tap passes no state; what the box becomes is up to the presenter.
     */
    private val repeat = option(R.id.posting_option_repeat) { presenter.onRepeatClick() }
    private val time = option(R.id.posting_option_time) { presenter.setTimeOption(!isTimeChecked()) }
    private val signed = option(R.id.posting_option_signed) { presenter.setSignedEnabled(!isSignedChecked()) }

    init {
        root.findViewById<View>(R.id.posting_options_reset).setOnClickListener { presenter.resetOptions() }
    }

    /**
     * The id must name a CheckedTextView inside root.
     */
    private fun option(id: Int, onClick: () -> Unit): CheckedTextView =
        root.findViewById<CheckedTextView>(id).apply { setOnClickListener { onClick() } }

    override fun isDateChecked(): Boolean = date.isChecked
    override fun isCommentsChecked(): Boolean = comments.isChecked
    override fun isRepeatChecked(): Boolean = repeat.isChecked
    override fun isTimeChecked(): Boolean = time.isChecked
    override fun isSignedChecked(): Boolean = signed.isChecked

    override fun setDateEnabled(enabled: Boolean) {
        date.isChecked = enabled
    }

    override fun setCommentsEnabled(enabled: Boolean) {
        comments.isChecked = enabled
    }

    override fun setRepeatOption(enabled: Boolean) {
        repeat.isChecked = enabled
    }

    /** The repeat option may be changed, or not. */
    override fun setRepeatEnabled(enabled: Boolean) {
        repeat.isEnabled = enabled
    }

    override fun setTimeOption(enabled: Boolean) {
        time.isChecked = enabled
    }

    override fun setSignedEnabled(enabled: Boolean) {
        signed.isChecked = enabled
    }

    /**
     * Hides the box only; its check state stays, and isRepeatChecked still reports it.
     */
    override fun hideRepeatOption() = repeat.visible(false)

    /** Every option off; the rows follow. */
    override fun resetOptions() {
        // The boxes are written directly, not through the presenter's setters, which is why
        // refreshViews follows once all five are cleared.
        listOf(date, comments, repeat, time, signed).forEach { it.isChecked = false }
        presenter.refreshViews()
    }

    override fun showOptionPanel() = panel.visible(true)
    override fun hideOptionPanel() = panel.visible(false)
    override fun setVisible(visible: Boolean) = rows.setVisible(visible)
    override fun showTopics(topics: List<PostTopic>, currentId: Int) = rows.showTopicsSelectionDialog(topics, currentId)
    override fun showTopicActions() = rows.showTopicMenu()
    override fun setTopic(topic: PostTopic) = rows.setTopic(topic)
    override fun clearTopic() = rows.setTopicTextDefault()
    override fun showTopicHint() = topicHint.visible(true)
    override fun hideTopicHint() = topicHint.visible(false)
    override fun showPostponeActions() = rows.showPostponeMenu()

    /**
     * rows.setPostponeDate takes no null, so a null date shows the row's default text instead.
     */
    override fun setDate(date: Date?) = if (date != null) rows.setPostponeDate(date) else rows.setPostponeTextDefault()

    override fun setPostponeDelegate(delegate: PostingPostponeDelegate) = presenter.setPostponeDelegate(delegate)
    override fun onStart() = presenter.onStart()

    override fun onStop() {
        presenter.onStop()
        copyright.dispose()
    }

    override fun onPostponeClick() = presenter.onPostponeClick()
    override fun onPostponeChangeClick() = presenter.showPostponeDialog()
    override fun onPostponeRemoveClick() = presenter.clearDate()
    override fun onTopicClick() = presenter.onTopicClick()
    override fun onTopicSelected(topic: PostTopic) = presenter.setTopic(topic)
    override fun onTopicChangeClick() = presenter.showTopicsNow()
    override fun onTopicDeleteClick() = presenter.clearTopic()

    /**
     * Reads the model only after the toggle: when the toggle leaves isOptionEnabled true, the card
     * row gets its selected text, and when it leaves it false, the default text; onDateClick works
     * the same way with the second option.
     */
    override fun onCardClick() {
        presenter.toggleOption()
        if (model.isOptionEnabled()) rows.setCardTextSelected() else rows.setCardTextDefault()
    }

    override fun onDateClick() {
        presenter.toggleSecondOption()
        if (model.isSecondOptionEnabled()) rows.setDateTextSelected() else rows.setDateTextDefault()
    }

    override fun onCopyrightSwitchClick() = copyright.showDialog(root.context)
    override fun onCopyrightClick() = rows.showCopyrightMenu()
    override fun onCopyrightChangeClick() = copyright.showDialog(root.context, model.copyright)
    /**
     * Delete and a chosen link both go through showCopyright, with null meaning no source.
     */
    override fun onCopyrightDeleteClick() = showCopyright(null)
    override fun onLinkChosen(link: String) = showCopyright(link)

    /** The post's source is [link]: its row shows it, or the row to add one when there is none. */
    private fun showCopyright(link: String?) {
        model.copyright = link
        root.findViewById<TextView>(R.id.copyright).text = link
        // Exactly one of the two rows is visible: with link "x" the source row shows "x" and the
        // switch hides; with null the switch shows.
        rows.setCopyrightVisible(link != null)
        rows.setCopyrightSwitchVisible(link == null)
    }
}
