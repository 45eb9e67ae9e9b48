package com.vtosters.lite

import androidx.appcompat.app.AppCompatActivity

/** The app's base activity. */
open class VKActivity : AppCompatActivity()
