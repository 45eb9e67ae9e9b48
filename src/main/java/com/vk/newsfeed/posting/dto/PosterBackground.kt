package com.vk.newsfeed.posting.dto

import org.json.JSONObject

/** A poster's background of [ownerId]: its [color], [accessHash] the key the server asks for with its id. */
class PosterBackground(val id: Int, val ownerId: Int, val accessHash: String?, val color: Int) {

    /** The background's picture (a file's path), drawn over its colour, when it has one. */
    var data: String? = null

    /** A background as the API gives it: {id, owner_id, access_hash, color ("#rrggbb")}. */
    constructor(o: JSONObject) : this(o.getInt("id"), o.getInt("owner_id"), o.optString("access_hash", null),
        android.graphics.Color.parseColor(o.getString("color")))
}
