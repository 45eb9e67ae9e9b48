/*
 * Asks for the poster backgrounds and turns each object of response.items into a PosterBackground,
 * in the array's order.
 */
package api.requests.wall.posting

import com.vk.api.base.ApiRequest
import com.vk.newsfeed.posting.dto.PosterBackground
import org.json.JSONObject

/** wall.getPosterBackgrounds: the backgrounds a poster may have. */
class PosterBackgroundsRequest : ApiRequest<List<PosterBackground>>("wall.getPosterBackgrounds") {

    override fun parse(answer: JSONObject): List<PosterBackground> {
        // A missing response or items key throws here and fails the request.
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).map { PosterBackground(items.getJSONObject(it)) }
    }
}
