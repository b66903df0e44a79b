package com.welrimex.app.firewall

data class FirewallApp(val pkg: String, val label: String)
