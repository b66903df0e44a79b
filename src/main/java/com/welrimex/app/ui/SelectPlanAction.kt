package com.welrimex.app.ui

import com.welrimex.app.optimizer.Optimizer
import com.welrimex.app.payments.PendingBuy

// Queues the recommended plan's package for purchase on the given network.
internal class SelectPlanAction(
    private val network: String,
    private val rec: Optimizer.Recommendation,
) : Function0<Unit> {
    /**
     * Passes only the network and the plan's package code to PendingBuy.
     */
    override fun invoke() {
        PendingBuy.set(
            network,
            rec.plan.packageCode,
        )
    }
}
