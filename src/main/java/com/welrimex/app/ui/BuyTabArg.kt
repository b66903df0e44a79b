package com.welrimex.app.ui

/** Tab the buy sheet opens on. */
enum class BuyTabArg { DATA, AIRTIME }
