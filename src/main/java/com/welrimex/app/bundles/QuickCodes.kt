package com.welrimex.app.bundles

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Everyday Nigerian USSD shortcuts, opened in the system dialer via
 * ACTION_DIAL.
 */
object QuickCodes {

    const val BORROW = "*303#"
    const val AIRTIME_BALANCE = "*310#"
    const val DATA_BALANCE = "*323#"
    const val BUY_DATA_WITH_AIRTIME = "*312#"

    /** Bank USSD codes, as (bank name, code) pairs. */
    val bankDataCodes: List<Pair<String, String>> = listOf(
        "GTBank" to "*737*4#",
        "First Bank" to "*894#",
        "Access" to "*901*8#",
        "Zenith" to "*966#",
        "UBA" to "*919*14#",
        "Fidelity" to "*770#",
        "Opay" to "*955#",
        "PalmPay" to "*861#",
        "Moniepoint" to "*5573#",
    )

    /** Dial-safe codes are digits, `*` and `#` only; reject anything else. */
    private val USSD_GRAMMAR = Regex("^[*#0-9]+#?$")

    /**
     * Whole-string match, so an empty string fails because the class needs at least one character.
     */
    fun isValidUssd(code: String): Boolean = USSD_GRAMMAR.matches(code)

    /**
     * Open the system dialer pre-filled with [code]. Returns silently if the
     * string doesn't match the USSD grammar or if no dialer can handle it.
     */
    fun dial(context: Context, code: String) {
        if (!isValidUssd(code)) return
        // Uri.encode turns '#' into %23; left raw, '#' would start a URI fragment and be dropped
        // from the dialed number.
        val uri = Uri.parse("tel:" + Uri.encode(code))
        // Swallows failures such as ActivityNotFoundException when no app handles ACTION_DIAL.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, uri))
        }
    }
}
