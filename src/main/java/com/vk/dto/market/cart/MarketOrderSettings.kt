package com.vk.dto.market.cart

import org.json.JSONObject

/**
 * A group's order form as the API gives it (read by com.vk.market.orders.checkout.DeliveryInfo): `delivery_id`,
 * `deliveries` [{id, title}], and the chosen delivery's `fields` [{prompt, title, type (string, int, address or
 * selection), required, value, options [{id, title}]}].
 */
class MarketOrderSettings(val json: JSONObject)
