package com.vtosters.lite

/** The launcher: the app's screens open from here. */
class MainActivity : VKActivity()
