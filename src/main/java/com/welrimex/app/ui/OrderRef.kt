/*
 * Function value that returns an OrderState's ref, so callers can pass it directly.
 */
package com.welrimex.app.ui

import com.welrimex.app.payments.OrderState

internal val orderRef: (OrderState) -> String = { it.ref }
