/*
 * Turns log entry snapshots into CSV or JSON text, one row or object per entry in list order; both
 * formats render time as UTC ISO-8601 through one shared formatter.
 */
package com.welrimex.app.firewall

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * 로그 스냅샷을 사람이 읽는 CSV 또는 JSON 으로 직렬화. 순수 — 호출자가 스냅샷을 넘김.
 */
object LogExport {
    /**
     * Pinned to UTC so the literal Z suffix matches the printed time whatever the device time
     * zone.
     */
    private val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** epoch ms → ISO-8601 (UTC). */
    fun isoTime(ms: Long): String = ISO.format(Date(ms))

    /** RFC-4180 셀 — 항상 인용, 임베드 `"` 를 `""` 로 escape. */
    private fun csvCell(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Only the text fields are quoted; time and action name are written bare. A null pkg becomes
     * an empty quoted cell.
     */
    fun toCsv(entries: List<ConnectionLog.Entry>): String = buildString {
        append("time,app,package,domain,action\n")
        entries.forEach {
            append(isoTime(it.time)).append(',')
                .append(csvCell(it.app)).append(',')
                .append(csvCell(it.pkg ?: "")).append(',')
                .append(csvCell(it.domain)).append(',')
                .append(it.action.name).append('\n')
        }
    }

    /**
     * Adds epochMs next to the formatted time; a null pkg becomes JSON null, and the output is
     * indented by two spaces.
     */
    fun toJson(entries: List<ConnectionLog.Entry>): String {
        val arr = JSONArray()
        entries.forEach {
            arr.put(
                JSONObject()
                    .put("time", isoTime(it.time))
                    .put("epochMs", it.time)
                    .put("app", it.app)
                    .put("package", it.pkg ?: JSONObject.NULL)
                    .put("domain", it.domain)
                    .put("action", it.action.name),
            )
        }
        return arr.toString(2)
    }
}
