/*
 * Wraps content in a Material 3 theme whose dark colour scheme is fixed to the oak palette, with
 * small corner radii and MelvelixTypography; swapping skins through Skinned changes only
 * LocalSkin, not these Material colours.
 */
package ru.melvelix.app.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Тёмная схема Material 3 на цветах дубового скина. */
private val MelvelixColorScheme = darkColorScheme(
    primary = Gold,
    onPrimary = OakBottom,
    secondary = Vermilion,
    background = OakBottom,
    onBackground = Parchment,
    surface = OakPanel,
    onSurface = Parchment,
    surfaceVariant = OakTop,
    outline = GoldShadow,
)

@Composable
fun MelvelixTheme(content: @Composable () -> Unit) {
    // Only the extraSmall, small and medium shapes are set here; the large sizes keep Material's
    // defaults.
    MaterialTheme(
        colorScheme = MelvelixColorScheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(2.dp),
            small = RoundedCornerShape(3.dp),
            medium = RoundedCornerShape(4.dp),
        ),
        typography = MelvelixTypography,
        content = content,
    )
}
