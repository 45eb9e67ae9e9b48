package com.vk.market.orders

/** An entry of the bottom picker: its [title], whether it is the current choice, and what choosing it does. */
class MarketBottomPickerDialogItem(val title: String, val selected: Boolean, val onClick: () -> Unit)
