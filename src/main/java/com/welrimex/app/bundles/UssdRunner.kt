/*
 * Runs one USSD code inside the app and hands the caller a single Result. run first checks the
 * code with QuickCodes, then the CALL_PHONE permission, then telephony support, and answers at
 * once on any failure. Otherwise it sends the request on a main-looper Handler and races the
 * network callbacks against a 25-second watchdog. A shared AtomicBoolean lets whichever path
 * finishes first report and silences the rest.
 */
package com.welrimex.app.bundles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The in-app engine: sends a USSD code through TelephonyManager.sendUssdRequest and
 * reports the network's answer.
 */
object UssdRunner {

    /**
     * Both variants carry user-facing text: the network's reply on Success, and a problem
     * description or dialer suggestion on Failure.
     */
    sealed interface Result {
        data class Success(val message: String) : Result
        data class Failure(val message: String) : Result
    }

    private const val TIMEOUT_MS = 25_000L

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Run one code. A non-negative [subId] reroutes via
     * createForSubscriptionId(...).sendUssdRequest; if that fails the default manager is used.
     * Always answers via onResult exactly once (timeout watchdog included).
     */
    fun run(context: Context, code: String, subId: Int? = null, onResult: (Result) -> Unit) {
        if (!QuickCodes.isValidUssd(code)) {
            onResult(Result.Failure("That isn't a valid USSD code.")); return
        }
        if (!hasPermission(context)) {
            onResult(Result.Failure("Phone permission is needed to run codes in the app.")); return
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: run { onResult(Result.Failure("Telephony isn't available on this device.")); return }
        // A null or negative subId uses the default manager, and if createForSubscriptionId
        // throws, tm is used as well.
        val target = if (subId != null && subId >= 0) {
            runCatching { tm.createForSubscriptionId(subId) }.getOrDefault(tm)
        } else tm

        // The callbacks and the timeout are both posted to this handler, so onResult is invoked on
        // the main thread.
        val handler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        val timeout = Runnable {
            // Only the first caller of compareAndSet wins, so a network answer that arrives after
            // the timeout is dropped.
            if (done.compareAndSet(false, true)) {
                onResult(Result.Failure("The network didn't respond — try the dialer."))
            }
        }
        handler.postDelayed(timeout, TIMEOUT_MS)

        fun finish(result: Result) {
            if (done.compareAndSet(false, true)) {
                // Cancels the pending watchdog so it cannot fire once a real result has been
                // delivered.
                handler.removeCallbacks(timeout)
                onResult(result)
            }
        }

        try {
            target.sendUssdRequest(
                code,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        tm: TelephonyManager, request: String, response: CharSequence,
                    ) {
                        // A blank or whitespace-only reply is reported as "Done." rather than as
                        // an empty message.
                        val text = response.toString().trim().ifBlank { "Done." }
                        finish(Result.Success(text))
                    }

                    override fun onReceiveUssdResponseFailed(
                        tm: TelephonyManager, request: String, failureCode: Int,
                    ) {
                        finish(
                            Result.Failure(
                                if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)
                                    "USSD service is unavailable right now — try the dialer."
                                else "The network couldn't complete this code — try the dialer."
                            )
                        )
                    }
                },
                handler,
            )
        } catch (e: SecurityException) {
            // Send-time exceptions go through finish, so the watchdog is cancelled and only one
            // result is delivered.
            finish(Result.Failure("Phone permission is needed to run codes in the app."))
        } catch (e: Exception) {
            finish(Result.Failure("Couldn't run this code — try the dialer."))
        }
    }

}
