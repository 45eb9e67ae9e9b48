package com.vk.discover

import android.os.Parcel
import android.os.Parcelable
import com.vk.api.newsfeed.NewsfeedGetDiscover
import com.vk.dto.discover.DiscoverIntent
import io.reactivex.Observable

/**
 * The discover feed: its pages from the API, and the containers kept by id while the app runs, so that a screen
 * that comes back finds its items and current item.
 */
object DiscoverDataProvider {

    const val PAGE_SIZE = 20

    private val cache = HashMap<DiscoverId, DiscoverItemsContainer>()

    fun save(id: DiscoverId, container: DiscoverItemsContainer) {
        synchronized(cache) { cache[id] = container }
    }

    /** The kept container of [id]: a list of one, or empty. */
    fun loadCached(id: DiscoverId): Observable<List<DiscoverItemsContainer>> =
        Observable.fromCallable { synchronized(cache) { listOfNotNull(cache[id]) } }

    /** The page from [startFrom]; [intent] RELOAD (the first page anew) drops the kept container. */
    @JvmOverloads
    fun loadContainer(id: DiscoverId, startFrom: String?, intent: DiscoverIntent? = null): Observable<DiscoverItemsContainer> {
        if (intent == DiscoverIntent.RELOAD) {
            synchronized(cache) { cache.remove(id) }
        }
        return NewsfeedGetDiscover(startFrom, PAGE_SIZE).toUiObservable()
    }

    /** The first page anew; [force]: even when a container is kept. */
    fun refresh(id: DiscoverId, force: Boolean): Observable<DiscoverItemsContainer> =
        if (force) loadContainer(id, null, DiscoverIntent.RELOAD) else loadCached(id).flatMap {
            if (it.isEmpty()) loadContainer(id, null, DiscoverIntent.RELOAD) else Observable.just(it[0])
        }

    /** Which discover feed: the default one, or a category's. */
    class DiscoverId(val name: String) : Parcelable {

        override fun equals(other: Any?) = other is DiscoverId && other.name == name

        override fun hashCode() = name.hashCode()

        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

        override fun describeContents() = 0

        companion object {
            @JvmStatic
            fun createDefault() = DiscoverId("discover")

            @JvmField
            val CREATOR = object : Parcelable.Creator<DiscoverId> {
                override fun createFromParcel(source: Parcel) = DiscoverId(source.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<DiscoverId>(size)
            }
        }
    }
}
