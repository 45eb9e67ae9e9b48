package common.core.market.events

import com.vk.dto.common.Good

/** A change in the market of group [groupId]. */
open class MarketEvent(val groupId: Int)

/** The cart changed in a way that needs it loaded again. */
class MarketCartReloadEvent(groupId: Int) : MarketEvent(groupId)

class MarketGoodReplacedEvent(groupId: Int, val oldGood: Good, val newGood: Good) : MarketEvent(groupId)

class MarketGoodRemovedEvent(groupId: Int, val good: Good) : MarketEvent(groupId)

class MarketGoodChangedEvent(groupId: Int, val oldGood: Good, val newGood: Good) : MarketEvent(groupId)

/** An order was placed: the goods of the cart went into it. */
class MarketOrderCreatedEvent(groupId: Int) : MarketEvent(groupId)
