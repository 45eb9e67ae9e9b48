package com.vk.core.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/** Writes prices: the amount in groups of three digits, then the currency's name when asked for. */
class PriceFormatter {

    private val format = DecimalFormat("#,##0", DecimalFormatSymbols().apply { groupingSeparator = ' ' })

    fun format(price: Long, currencyName: String?, withCurrency: Boolean): CharSequence =
        if (withCurrency && !currencyName.isNullOrEmpty()) "${format.format(price)} $currencyName" else format.format(price)
}
