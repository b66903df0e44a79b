package com.welrimex.app.ui

import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.OrderState

/** Fetches the latest state of one order. */
internal suspend fun pollOrderState(p: PayPhase.Polling): OrderState = BuyApi.orderStatus(p.order.ref)
