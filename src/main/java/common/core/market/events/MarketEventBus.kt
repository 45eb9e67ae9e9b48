package common.core.market.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's market events: screens that show a group's cart or goods follow the changes made on other screens. */
class MarketEventBus private constructor() {

    private val events = PublishSubject.create<MarketEvent>().toSerialized()

    fun observe(): Observable<MarketEvent> = events

    fun publish(event: MarketEvent) {
        events.onNext(event)
    }

    companion object {
        @JvmField
        val instance = MarketEventBus()
    }
}
