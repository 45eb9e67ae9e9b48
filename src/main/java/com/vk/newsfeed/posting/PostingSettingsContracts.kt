/*
 * Declares the contracts of the new post's settings: a model that holds them, a presenter that
 * changes them, a view of the option boxes, topic and postpone date, a view of the settings' rows
 * and menus, and a listener for those rows. SettingsPostingJoin implements both the options view
 * and the row listener. Row clicks therefore reach a PostingContractsSettingsPresenter, and its
 * calls come back to the rows and boxes.
 */
package com.vk.newsfeed.posting

import android.view.View
import com.vk.dto.newsfeed.PostTopic
import com.vk.newsfeed.posting.viewpresenter.settings.PostingPostponeDelegate
import java.util.Date

/** The new post's settings as their presenter keeps them. */
interface PostingContractsSettingsModel {
    fun getTopicId(): Int
    fun setTopicId(id: Int)
    fun getTopics(): List<PostTopic>
    fun isOptionEnabled(): Boolean
    fun setOptionEnabled(enabled: Boolean)
    fun isSecondOptionEnabled(): Boolean
    fun setSecondOptionEnabled(enabled: Boolean)
    fun onOptionOneShown()
    fun onOptionTwoShown()
    fun onRepeatClick()
    /**
     * Nullable like the view's setDate, which for null shows the postpone row's default text
     * instead of a date.
     */
    fun getPostponeDate(): Date?
    fun setPostponeDate(date: Date?)
    fun setHasEnabledOptions(enabled: Boolean)
}

/** The settings' presenter, as the new-post screen drives it. */
interface PostingContractsSettingsPresenter {
    fun onStart()
    fun onStop()
    fun setPostponeDelegate(delegate: PostingPostponeDelegate)
    fun lockRepeatOption()
    fun lockDateOption()
    fun lockTimeOption()
    fun hideTopicHint()
    fun showTopicHint()
    /**
     * After toggleOption or toggleSecondOption, the join at once reads the PostingPresenter's
     * isOptionEnabled or isSecondOptionEnabled to choose the card or date row's text, so the
     * toggle has to take effect before it returns.
     */
    fun toggleOption()
    fun toggleSecondOption()
    fun showTopicsNow()
    fun resetOptions()
    fun hideOptionPanel()
    fun showOptionPanel()
    fun clearTopic()
    fun onOptionOneShown()
    fun onOptionTwoShown()
    fun onTopicClick()
    fun onPostponeClick()
    fun onRepeatClick()
    /**
     * When the user taps a box, setDateEnabled, setCommentsEnabled, setTimeOption and
     * setSignedEnabled get the opposite of that box's current check state; repeat taps go to
     * onRepeatClick instead, which gets no state.
     */
    fun setRepeatOption(enabled: Boolean)
    fun setTopic(topic: PostTopic)
    fun setDateEnabled(enabled: Boolean)
    fun setCommentsEnabled(enabled: Boolean)
    fun setTimeOption(enabled: Boolean)
    fun setRepeatEnabled(enabled: Boolean)
    fun setSignedEnabled(enabled: Boolean)
    fun showPostponeDialog()
    /**
     * The join calls refreshViews right after its resetOptions has unchecked all five boxes
     * directly.
     */
    fun refreshViews()
    fun clearDate()
    fun hideRepeatOption()
    fun setDate(date: Date?)
}

/** The settings as their presenter shows them: the options (checked or not), the topic, the postpone date. */
interface PostingContractsSettingsView {
    fun isDateChecked(): Boolean
    fun isCommentsChecked(): Boolean
    fun isRepeatChecked(): Boolean
    fun isTimeChecked(): Boolean
    fun isSignedChecked(): Boolean
    /**
     * In the join these set methods change whether a box is checked, except setRepeatEnabled,
     * which changes whether the repeat box can be tapped at all.
     */
    fun setDateEnabled(enabled: Boolean)
    fun setCommentsEnabled(enabled: Boolean)
    fun setRepeatOption(enabled: Boolean)
    fun setRepeatEnabled(enabled: Boolean)
    fun setTimeOption(enabled: Boolean)
    fun setSignedEnabled(enabled: Boolean)
    fun hideRepeatOption()
    fun resetOptions()
    fun showOptionPanel()
    fun hideOptionPanel()
    fun setVisible(visible: Boolean)
    /**
     * currentId is passed on to the rows' topic selection dialog as the topic now chosen.
     */
    fun showTopics(topics: List<PostTopic>, currentId: Int)
    fun showTopicActions()
    fun setTopic(topic: PostTopic)
    fun clearTopic()
    fun showTopicHint()
    fun hideTopicHint()
    fun showPostponeActions()
    fun setDate(date: Date?)
}

/** The settings' rows and their menus (SettingsPostingView). */
interface PostingSettingsViewContract {
    fun init(view: View)
    fun isPostponeShown(): Boolean
    fun isDateShown(): Boolean
    fun isCopyrightShown(): Boolean
    fun isTopicShown(): Boolean
    fun isCardShown(): Boolean
    fun setPostponeVisible(visible: Boolean)
    fun setDateVisible(visible: Boolean)
    fun setCopyrightVisible(visible: Boolean)
    fun setTopicVisible(visible: Boolean)
    fun setCardVisible(visible: Boolean)
    fun setVisible(visible: Boolean)
    /**
     * The join keeps this and setCopyrightVisible opposite: the source row when there is a link,
     * the switch to add one when there is none.
     */
    fun setCopyrightSwitchVisible(visible: Boolean)
    fun setCardTextDefault()
    fun setCardTextSelected()
    fun setDateTextDefault()
    fun setDateTextSelected()
    fun setPostponeTextDefault()
    fun setTopicTextDefault()
    /**
     * Takes a non-null date only; to clear the date the join calls setPostponeTextDefault instead.
     */
    fun setPostponeDate(date: Date)
    fun setTopic(topic: PostTopic)
    fun showTopicsSelectionDialog(topics: List<PostTopic>, currentTopicId: Int)
    fun showPostponeMenu()
    fun showCopyrightMenu()
    fun showTopicMenu()
    fun onDestroyView()
}

/** Hears the settings' rows and menus. */
interface PostingSettingsPresenterContract {
    fun setPostponeDelegate(delegate: PostingPostponeDelegate)
    fun onStart()
    fun onStop()
    fun onPostponeClick()
    fun onCardClick()
    fun onDateClick()
    fun onCopyrightSwitchClick()
    fun onCopyrightClick()
    fun onTopicClick()
    fun onTopicSelected(topic: PostTopic)
    fun onPostponeChangeClick()
    fun onPostponeRemoveClick()
    fun onCopyrightChangeClick()
    fun onCopyrightDeleteClick()
    fun onTopicChangeClick()
    fun onTopicDeleteClick()
}
