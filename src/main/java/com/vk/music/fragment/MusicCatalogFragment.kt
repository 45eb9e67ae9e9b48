/*
 * Shows the music catalog through a MusicSectionsModelImpl that lives as long as the fragment, not
 * its view. The model is made in onCreate with a CatalogRequester and a "catalog" launch context,
 * then restored from the saved bundle if there is one. It is activated in onResume, saved in
 * onSaveInstanceState and destroyed in onDestroy. Each view made in onCreateView is a fresh
 * default MusicSectionsContainer over that same model.
 */
package com.vk.music.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.api.audio.AudioGetCatalog
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.bridges.AuthBridge
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.common.data.VKList
import com.vk.dto.music.Section
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.sections.MusicSectionsContainer
import com.vk.music.sections.MusicSectionsModelImpl
import com.vk.music.sections.MusicSectionsRequester
import com.vk.navigation.Navigator
import io.reactivex.Observable

/** The music catalog: its sections (MusicSectionsContainer over MusicSectionsModelImpl), read by pages. */
class MusicCatalogFragment : FragmentImpl() {

    lateinit var model: MusicSectionsModelImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null title becomes an empty string in create; true and PAGE_SIZE are passed as
        // given.
        model = MusicSectionsModelImpl(CatalogRequester(), MusicPlaybackLaunchContext.create("catalog", "", null), true, PAGE_SIZE,
            Music.Components.playerProvider().get(), Music.Components.boomModel(), AuthBridge.get(), Music.Components.statsTracker())
        // Restores only when a bundle was saved under KEY_STATE, after the model exists.
        savedInstanceState?.getBundle(KEY_STATE)?.let { model.restoreState(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        MusicSectionsContainer.createDefault(inflater.context, model)

    override fun onResume() {
        super.onResume()
        model.onActivate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same key that onCreate reads back.
        outState.putBundle(KEY_STATE, model.saveState())
    }

    override fun onDestroy() {
        // Destroyed here, not with the view, because every view made by onCreateView shares this
        // model.
        model.onDestroy()
        super.onDestroy()
    }

    /** The catalog's pages (audio.getCatalog); a failure of another kind comes as an API error of code -1. */
    class CatalogRequester : MusicSectionsRequester {
        /**
         * Every page goes to AudioGetCatalog with nextFrom and pageSize; launchContext is not
         * passed on.
         */
        override fun requestSections(launchContext: MusicPlaybackLaunchContext, nextFrom: String?, pageSize: Int): Observable<VKList<Section>> =
            AudioGetCatalog(nextFrom, pageSize).toUiObservable()
                .onErrorResumeNext { e: Throwable -> Observable.error(e as? VKApiExecutionException ?: VKApiExecutionException(-1, e.message, e)) }
    }

    class Builder : Navigator(MusicCatalogFragment::class.java)

    private companion object {
        const val KEY_STATE = "sections"
        /**
         * The number of sections asked for in each page.
         */
        const val PAGE_SIZE = 10
    }
}
