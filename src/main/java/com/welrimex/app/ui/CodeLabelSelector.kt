/*
 * Builds a key by joining a code directly with its label.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdCode

internal val CodeLabelSelector: (UssdCode) -> String = { ussdCode: UssdCode -> ussdCode.code + ussdCode.label }
