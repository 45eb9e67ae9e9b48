/*
 * Shows an article handed over in the fragment's arguments as one text view, its title above its
 * address. The companion's openArticle puts the article into a Navigator's args under KEY_ARTICLE
 * and starts the intent it builds; onCreateView reads the article back under that same key.
 */
package com.vk.articles

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.articles.Article
import com.vk.navigation.Navigator

/** The article screen: the article's title and address. */
class ArticleFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The article must be there: without it, requireArguments or the !! throws and the screen
        // can't open.
        val article = requireArguments().getParcelable<Article>(KEY_ARTICLE)!!
        return TextView(inflater.context).apply { text = "${article.title}\n${article.url}" }
    }

    companion object {
        private const val KEY_ARTICLE = "article"

        /**
         * open always starts the screen in the caller's task.
         */
        @JvmStatic
        fun open(activity: Activity, article: Article) = openArticle(activity, article, false)

        /** Opens [article]; [newTask]: in a task of its own. */
        @JvmStatic
        fun openArticle(activity: Activity, article: Article, newTask: Boolean) {
            val navigator = Navigator(ArticleFragment::class.java)
            navigator.args.putParcelable(KEY_ARTICLE, article)
            val intent = navigator.createIntent(activity)
            // Only with newTask does the intent get FLAG_ACTIVITY_NEW_TASK.
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }
}
