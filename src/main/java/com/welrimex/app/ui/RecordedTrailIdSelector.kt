/*
 * Maps a recorded trail to its id as an untyped key.
 */
package com.welrimex.app.ui

import com.welrimex.app.trail.TrailStore

internal object RecordedTrailIdSelector : (TrailStore.RecordedTrail) -> Any {
  override fun invoke(it: TrailStore.RecordedTrail): Any = it.id
}
