package com.welrimex.app.trail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Hands a trail to other apps: a GPX file to share, or a Google Maps link. */
object TrailExport {

    /** A Maps route from the first to the last point; null when there are no points. */
    fun mapsUrl(points: List<TrailApi.Point>): String? {
        if (points.isEmpty()) return null
        val a = points.first()
        val b = points.last()
        return "https://www.google.com/maps/dir/?api=1&origin=${a.lat},${a.lng}&destination=${b.lat},${b.lng}&travelmode=walking"
    }

    fun pointUrl(lat: Double, lng: Double): String = "https://www.google.com/maps/search/?api=1&query=$lat,$lng"

    fun openMaps(context: Context, url: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Writes the points as a GPX track under cache/exports and opens the share sheet. */
    fun shareGpx(context: Context, name: String, points: List<TrailApi.Point>) {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val title = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val gpx = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<gpx version=\"1.1\" creator=\"Welrimex\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            append("<trk><name>").append(title).append("</name><trkseg>\n")
            for (p in points) {
                append("<trkpt lat=\"${p.lat}\" lon=\"${p.lng}\"><time>${iso.format(Date(p.t))}</time></trkpt>\n")
            }
            append("</trkseg></trk></gpx>\n")
        }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, name.replace(Regex("[^A-Za-z0-9_-]+"), "_").ifBlank { "trail" } + ".gpx")
        file.writeText(gpx)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/gpx+xml")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Share GPX").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
