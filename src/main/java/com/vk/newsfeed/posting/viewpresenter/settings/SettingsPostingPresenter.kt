/*
 * Presents the post settings panel: it forwards toggles and clicks from the view to the settings
 * model and mirrors option states back onto the view. After each enabled-state change,
 * refreshViews recomputes whether any of the five checkable options is on and passes that single
 * flag to both the view's visibility and the model. Repeat, date and time options can be locked,
 * after which their setters still refresh but no longer change the view. A topic id of -1 means no
 * topic, and postponing goes through a PostingPostponeDelegate that has to be supplied through
 * setPostponeDelegate before the dialog can open.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import com.vk.dto.newsfeed.PostTopic
import com.vk.newsfeed.posting.PostingContractsSettingsModel
import com.vk.newsfeed.posting.PostingContractsSettingsPresenter
import com.vk.newsfeed.posting.PostingContractsSettingsView
import java.util.Date

class SettingsPostingPresenter(
    private val settingsModel: PostingContractsSettingsModel,
    private val view: PostingContractsSettingsView
) :
    PostingContractsSettingsPresenter {

    // Once an option is locked, later updates no longer change it
    private var repeatLocked = false
    private var dateLocked = false
    private var timeLocked = false


    /**
     * True when at least one of date, comments, repeat, time or signed is checked, read from the
     * view at the moment of the call.
     */
    private fun isAnyOptionEnabled(): Boolean {
        return view.isDateChecked() || view.isCommentsChecked() || view.isRepeatChecked() || view.isTimeChecked() || view.isSignedChecked()
    }

    private fun showTopics() {
        val topicId = settingsModel.getTopicId()
        view.showTopics(settingsModel.getTopics(), topicId)
    }

    private var postponeDelegate: PostingPostponeDelegate? = null

    /**
     * Switches the option off before locking, so the view is left in an off state that later
     * setRepeatOption calls cannot undo.
     */
    override fun lockRepeatOption() {
        view.setRepeatOption(false)
        repeatLocked = true
    }

    override fun hideTopicHint() = view.hideTopicHint()

    override fun toggleOption() {
        settingsModel.setOptionEnabled(!settingsModel.isOptionEnabled())
    }

    override fun showTopicHint() = view.showTopicHint()

    override fun lockDateOption() {
        view.setDateEnabled(false)
        dateLocked = true
    }

    override fun showTopicsNow() = showTopics()

    override fun onStart() {}

    override fun onStop() {}

    override fun resetOptions() = view.resetOptions()

    override fun hideOptionPanel() = view.hideOptionPanel()

    override fun lockTimeOption() {
        view.setTimeOption(false)
        timeLocked = true
    }

    /**
     * Clears the topic; -1 is the no-topic value onTopicClick checks.
     */
    override fun clearTopic() {
        settingsModel.setTopicId(-1)
        view.clearTopic()
    }

    override fun showOptionPanel() = view.showOptionPanel()

    override fun onOptionOneShown() = settingsModel.onOptionOneShown()

    override fun onOptionTwoShown() = settingsModel.onOptionTwoShown()

    override fun onTopicClick() {
        // A set topic opens actions for it; without one the topic list is shown instead.
        if (settingsModel.getTopicId() != -1) {
            view.showTopicActions()
        } else {
            showTopics()
        }
    }

    override fun onPostponeClick() {
        // An existing postpone date leads to its actions; otherwise the dialog opens with the
        // model's date, which is null here, so the delegate falls back to its default.
        if (settingsModel.getPostponeDate() != null) {
            view.showPostponeActions()
        } else {
            showPostponeDialog()
        }
    }

    override fun onRepeatClick() = settingsModel.onRepeatClick()

    override fun setRepeatOption(enabled: Boolean) {
        // refreshViews runs even when locked, so panel visibility still follows the current
        // checks.
        if (!repeatLocked) {
            view.setRepeatOption(enabled)
        }
        refreshViews()
    }

    override fun setTopic(topic: PostTopic) {
        settingsModel.setTopicId(topic.id)
        view.setTopic(topic)
    }

    override fun toggleSecondOption() {
        settingsModel.setSecondOptionEnabled(!settingsModel.isSecondOptionEnabled())
    }

    override fun setDateEnabled(enabled: Boolean) {
        if (!dateLocked) {
            view.setDateEnabled(enabled)
        }
        refreshViews()
    }

    override fun setPostponeDelegate(delegate: PostingPostponeDelegate) {
        // The delegate's OK result is written to the model only; this callback does not touch the
        // view.
        postponeDelegate = delegate.apply {
            setOnDateSelected { time ->
                settingsModel.setPostponeDate(time)
            }
        }
    }

    override fun setCommentsEnabled(enabled: Boolean) {
        view.setCommentsEnabled(enabled)
        refreshViews()
    }

    override fun setTimeOption(enabled: Boolean) {
        if (!timeLocked) {
            view.setTimeOption(enabled)
        }
        refreshViews()
    }

    override fun setRepeatEnabled(enabled: Boolean) {
        view.setRepeatEnabled(enabled)
        refreshViews()
    }

    override fun setSignedEnabled(enabled: Boolean) {
        view.setSignedEnabled(enabled)
        refreshViews()
    }

    /**
     * Without a delegate this does nothing and returns Unit.
     */
    override fun showPostponeDialog() = postponeDelegate?.showPostponeDialog(settingsModel.getPostponeDate()) ?: Unit

    override fun refreshViews() {
        // Both the view's visibility and the model's flag get the same answer, computed from the
        // view's current checks.
        view.setVisible(isAnyOptionEnabled())
        settingsModel.setHasEnabledOptions(isAnyOptionEnabled())
    }

    override fun clearDate() {
        // Only the model's date is cleared here; the view is left as it is.
        settingsModel.setPostponeDate(null)
    }

    override fun hideRepeatOption() = view.hideRepeatOption()

    override fun setDate(date: Date?) {
        view.setDate(date)
    }

}
