package com.welrimex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color

/** The app's type scale: Material's defaults. */
val welrimexTypography = Typography()

/** Brand colours used outside the colour scheme. */
object Brand {
    val Accent = Color(0xFF4FC3F7)
}
