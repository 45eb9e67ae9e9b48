package com.vk.market.orders.checkout

import com.vk.core.util.AppContextHolder
import com.vk.dto.market.cart.MarketOrderSettings
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject

/** The order form being filled: what it shows ([information]), changed by the user's edits. */
class DeliveryInfo(var information: DeliveryInfoData) {

    /** A copy that later edits of this one leave as it is (the data is immutable). */
    fun deepCopy() = DeliveryInfo(information)

    fun updateDelivery(deliveryId: String) {
        information.deliveries.firstOrNull { it.id == deliveryId }?.let { information = information.copy(delivery = it) }
    }

    /** Puts the typed [text] in the text or number field [prompt]. */
    fun updateText(prompt: String, text: String) = change(prompt) { field ->
        val value = if (field.value is DeliveryInfoValueInt) {
            DeliveryInfoValueInt(text.toIntOrNull()?.let { DeliveryInfoValueInt.Value(it) })
        } else {
            DeliveryInfoValueString(text)
        }
        field.copy(value = value)
    }

    /** The text of field [prompt] finished: put in, and checked. */
    fun update(prompt: String, value: String) {
        updateText(prompt, value)
        validate(prompt)
    }

    /** The option [selection] chosen in field [prompt], which is checked. */
    fun update(prompt: String, selection: DeliveryInfoFieldSelection) {
        change(prompt) { it.copy(value = DeliveryInfoValueSelection(selection)) }
        validate(prompt)
    }

    fun updateCityAndRegion(prompt: String, city: DeliveryInfoCity) {
        change(prompt) { it.copy(value = DeliveryInfoValueAddress(city)) }
        validate(prompt)
    }

    /** Checks field [prompt]: its error is set, or cleared. */
    fun validate(prompt: String) = change(prompt) { it.copy(error = errorOf(it)) }

    /** Checks every field; whether all are right. */
    fun validate(): Boolean {
        information = information.copy(fields = information.fields.map { it.copy(error = errorOf(it)) })
        return information.fields.all { it.error == null }
    }

    private fun errorOf(field: DeliveryInfoField) =
        if (field.required && field.value.isEmpty()) AppContextHolder.context.getString(R.string.market_field_required) else null

    private fun change(prompt: String, edit: (DeliveryInfoField) -> DeliveryInfoField) {
        information = information.copy(fields = information.fields.map { if (it.prompt == prompt) edit(it) else it })
    }

    companion object {

        fun fromSettings(settings: MarketOrderSettings): DeliveryInfo {
            val json = settings.json
            val deliveries = json.getJSONArray("deliveries").toSelections()
            val fields = json.getJSONArray("fields").let { array -> (0 until array.length()).map { toField(array.getJSONObject(it)) } }
            return DeliveryInfo(DeliveryInfoData(deliveries.first { it.id == json.getString("delivery_id") }, deliveries, fields))
        }

        private fun toField(json: JSONObject): DeliveryInfoField {
            val options = json.optJSONArray("options")?.toSelections().orEmpty()
            val text = json.optString("value")
            val value = when (json.getString("type")) {
                "int" -> DeliveryInfoValueInt(text.toIntOrNull()?.let { DeliveryInfoValueInt.Value(it) })
                "address" -> DeliveryInfoValueAddress(options.firstOrNull { it.id == text }?.let { DeliveryInfoCity(it.id.toInt(), it.title) })
                "selection" -> DeliveryInfoValueSelection(options.firstOrNull { it.id == text })
                else -> DeliveryInfoValueString(text)
            }
            return DeliveryInfoField(json.getString("prompt"), json.optString("title"), json.optBoolean("required"), value, null, options)
        }

        private fun JSONArray.toSelections() = (0 until length()).map {
            val option = getJSONObject(it)
            DeliveryInfoFieldSelection(option.getString("id"), option.getString("title"))
        }
    }
}
