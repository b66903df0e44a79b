package com.welrimex.app.firewall

/** 호스트 시도에 대한 판정. */
enum class HostDecision { BLOCK, ALLOW, NONE }
