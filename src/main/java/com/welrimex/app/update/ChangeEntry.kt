/*
 * One release from ChangelogApi; releasedAt is null when missing or blank.
 */
package com.welrimex.app.update

data class ChangeEntry(
    val versionName: String,
    val versionCode: Int,
    val changelog: String,
    val releasedAt: String?,
)
