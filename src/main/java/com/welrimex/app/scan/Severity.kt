package com.welrimex.app.scan

/**
 * Severity levels, ordered most → least urgent. Enum ordinal order is used to
 * sort findings, so CRITICAL surfaces first.
 */
enum class Severity { CRITICAL, HIGH, MEDIUM, LOW, INFO }
