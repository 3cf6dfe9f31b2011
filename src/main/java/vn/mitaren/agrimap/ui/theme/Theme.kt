/*
 * Builds one dark Material 3 colour scheme and a theme composable that applies it, with default
 * typography, to the content it wraps.
 */
package vn.mitaren.agrimap.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set; every other role keeps darkColorScheme's default.
 */
private val AgriMapDarkColors =
        darkColorScheme(
                primary = Color(0xFF10B981),
                onPrimary = Color(0xFF022C22),
                primaryContainer = Color(0xFF064E3B),
                secondary = Color(0xFFF59E0B),
                tertiary = Color(0xFF38BDF8),
                background = Color(0xFF08101F),
                onBackground = Color(0xFFF8FAFC),
                surface = Color(0xFF0B1324),
                onSurface = Color(0xFFF8FAFC)
        )

@Composable
fun AgriMapTheme(content: @Composable () -> Unit) {
  // No light scheme or system dark-mode check exists here, so this dark palette is used in every
  // case.
  MaterialTheme(colorScheme = AgriMapDarkColors, typography = Typography(), content = content)
}
