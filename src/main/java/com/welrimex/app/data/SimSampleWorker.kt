package com.welrimex.app.data

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Keeps the per-SIM usage split "live" by sampling the cellular byte counter every ~15 min
 * in the background (best-effort — Android may delay it a little to save battery).
 */
class SimSampleWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Failures are swallowed and success is always returned. A failed sample is never retried,
        // and the periodic schedule keeps running.
        runCatching { SimUsageEstimator.sample(applicationContext) }
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "sim_sample"

        /**
         * KEEP leaves an already-enqueued request untouched, so calling this on every start does
         * not restart the 15-minute period. That is WorkManager's minimum.
         */
        fun schedule(c: Context) {
            val req = PeriodicWorkRequest.Builder(SimSampleWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
