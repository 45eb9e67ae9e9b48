package com.vtosters.lite

import android.app.Application

/** The app's Application: it creates the program's long-lived parts. */
class VKApplication : Application()
