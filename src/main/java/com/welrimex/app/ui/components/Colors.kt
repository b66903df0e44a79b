package com.welrimex.app.ui.components

import androidx.compose.ui.graphics.Color

/** The "online" and "ok" green. */
val green = Color(0xFF4CAF50)

private val palette = listOf(
    Color(0xFF4FC3F7), Color(0xFF81C784), Color(0xFFFFB74D), Color(0xFFBA68C8),
    Color(0xFFE57373), Color(0xFF4DB6AC), Color(0xFFF06292), Color(0xFF9575CD),
)

/** A stable colour for a name (a category, a person), so the same name always gets the same one. */
fun colorForName(name: String): Color = palette[Math.floorMod(name.hashCode(), palette.size)]
