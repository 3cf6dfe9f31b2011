/*
 * Defines bold, fixed-colour text labels as RowScope content lambdas, ready for a button's content
 * slot.
 */
package vn.mitaren.agrimap.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Button labels shared by the shell screen.
internal object ShellButtonLabels {
    /**
     * Its colour is the same value as the theme's onPrimary, so it reads correctly on a
     * primary-coloured button.
     */
    internal val retryNowLabel: @Composable (RowScope.() -> Unit) = {
        Text("Th\u1eed l\u1ea1i ngay", color = Color(0xFF022C22), fontWeight = FontWeight.Bold)
    }
    /**
     * This colour is hard-coded and matches no theme role, so theme changes leave it unchanged.
     */
    internal val switchOriginLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u0110\u1ed5i mi\u1ec1n song song", color = Color(0xFFFDE047), fontWeight = FontWeight.Bold)
    }
}
