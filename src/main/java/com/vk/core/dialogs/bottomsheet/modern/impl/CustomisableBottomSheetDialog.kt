package com.vk.core.dialogs.bottomsheet.modern.impl

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The app's bottom sheet dialog. */
open class CustomisableBottomSheetDialog(context: Context) : BottomSheetDialog(context)
