package ru.melvelix.app.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.sentinel.Product
import ru.melvelix.app.sentinel.SceneDates
import ru.melvelix.app.sentinel.Season

/**
 * Панель снимков Sentinel-2 над картой: продукт, режим, сезон и поиск дат, даты с оценкой, прозрачность, сохранение.
 * The parameters stand in the order and types of SentinelPanelRestartLambda; what each one carries:
 * [enabled] the view lies in [minZoom]..[maxZoom] and nothing is being saved; [onSeasonSelected] searches the
 * season's dates; [scenes] the dates found, [dateOption] the one shown (none before a pick); [onDismiss] switches the
 * layer off; [scale] the layer's opacity 0..1; [showTrack] a save is running; [tick] tiles being computed;
 * [visible] local-anomaly mode, [onVisibleChange] switches it; [loading] a search is running; [onRetry] saves the
 * view as an own map; [title] the panel's message; [subtitle] the imagery's attribution.
 */
@Composable
fun SentinelPanel(
    product: Product,
    onProductSelected: (Product) -> Unit,
    enabled: Boolean,
    onSeasonSelected: (Season) -> Unit,
    season: Season,
    onSeasonChanged: (Season) -> Unit,
    scenes: List<SceneDates.DateOption>,
    dateOption: SceneDates.DateOption?,
    onDateOptionSelected: (SceneDates.DateOption) -> Unit,
    onDismiss: () -> Unit,
    scale: Float,
    onScaleChanged: (Float) -> Unit,
    showTrack: Boolean,
    tick: Int,
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    loading: Boolean,
    onRetry: () -> Unit,
    title: String,
    subtitle: String,
    minZoom: Int,
    maxZoom: Int,
    modifier: Modifier = Modifier,
) {
    val skin = localSkin.current
    @Composable fun Line(text: String, dim: Boolean = true) =
        Text(text, color = if (dim) skin.onSurfaceDim else skin.onSurface, fontSize = 12.sp, lineHeight = 15.sp)
    @Composable fun Chips(content: @Composable () -> Unit) =
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }

    Column(
        modifier.fillMaxWidth().background(skin.panel.copy(alpha = 0.95f), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Chips {
            Chip("✕", false, onDismiss)
            for (p in Product.entries) Chip(p.title, p == product) { onProductSelected(p) }
        }
        Line(product.hint)
        if (product.isIndex) Chips {
            Chip("Шкала", !visible) { onVisibleChange(false) }
            Chip("Местный контраст", visible) { onVisibleChange(true) }
        }
        Chips {
            Chip("‹", false, if (season.year > Season.FIRST_YEAR) ({ onSeasonChanged(season.copy(year = season.year - 1)) }) else null)
            Chip("${season.year}", false, null)
            Chip("›", false, if (season.year < Season.currentYear()) ({ onSeasonChanged(season.copy(year = season.year + 1)) }) else null)
            for (k in Season.Kind.entries) Chip(k.title, k == season.kind) { onSeasonChanged(season.copy(kind = k)) }
        }
        when {
            !enabled && !showTrack -> Line("Слой виден на масштабах $minZoom–$maxZoom: приблизьте карту", dim = false)
            loading -> Line("Ищу снимки: ${season.title}…", dim = false)
            else -> Chip("Найти даты: ${season.title}", false) { onSeasonSelected(season) }
        }
        // Each date rated by its cloud over the view and the share of the view it covers.
        if (scenes.isNotEmpty()) Chips {
            for (d in scenes) Chip(
                "${d.date.substring(8, 10)}.${d.date.substring(5, 7)} · облака ${pct(d.cloudShare)} · охват ${pct(d.coverage)}",
                d == dateOption,
            ) { onDateOptionSelected(d) }
        }
        if (dateOption != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Line("Непрозрачность ${pct(scale.toDouble())}")
                Slider(scale, onScaleChanged, Modifier.weight(1f).padding(horizontal = 8.dp), valueRange = 0.2f..1f)
                Chip("Сохранить", false, if (enabled && !showTrack) onRetry else null)
            }
            if (tick > 0) Line("Считаю плитки: $tick")
        }
        if (title.isNotBlank()) Line(title, dim = false)
        if (subtitle.isNotBlank()) Line(subtitle)
    }
}

private fun pct(v: Double) = if (v.isNaN()) "—" else "${(v * 100).roundToInt()}%"
