package com.vk.market.orders.checkout

/** The order form as shown: the delivery chosen among [deliveries], and that delivery's fields. */
data class DeliveryInfoData(
    val delivery: DeliveryInfoFieldSelection,
    val deliveries: List<DeliveryInfoFieldSelection>,
    val fields: List<DeliveryInfoField>
)

/**
 * A field of the form: [prompt] names it to the server; its [value], the [error] it shows (null when right), and
 * for an address or selection field the [options] to choose from.
 */
data class DeliveryInfoField(
    val prompt: String,
    val title: String,
    val required: Boolean,
    val value: DeliveryInfoValue,
    val error: String?,
    val options: List<DeliveryInfoFieldSelection>
)

/** An option of a choice: a way of delivery, a city, a way of payment ... */
data class DeliveryInfoFieldSelection(val id: String, val title: String)

/** A city an order can be delivered to. */
data class DeliveryInfoCity(val id: Int, val title: String)

/** What a field holds, by its kind. */
sealed class DeliveryInfoValue {
    abstract fun isEmpty(): Boolean
}

data class DeliveryInfoValueString(val value: CharSequence?) : DeliveryInfoValue() {
    override fun isEmpty() = value.isNullOrBlank()
}

data class DeliveryInfoValueInt(val value: Value?) : DeliveryInfoValue() {
    override fun isEmpty() = value == null

    data class Value(val number: Int)
}

data class DeliveryInfoValueAddress(val city: DeliveryInfoCity?) : DeliveryInfoValue() {
    override fun isEmpty() = city == null
}

data class DeliveryInfoValueSelection(val selection: DeliveryInfoFieldSelection?) : DeliveryInfoValue() {
    override fun isEmpty() = selection == null
}
