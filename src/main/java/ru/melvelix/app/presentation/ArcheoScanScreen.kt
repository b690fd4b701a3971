/*
 * Shows and edits the five archeo-scan weights kept by ScanSettings. ArcheoScanScreen loads them
 * into a Compose state list. On each recomposition it derives their total and the name of the
 * preset they match, then hands both, with the list, to archeoScanContent, whose lambda draws
 * inside ScreenBackdrop. Preset chips and sliders both write into that same list and then call
 * persist. The stored settings therefore follow every change, and the matched preset and
 * percentages are recomputed from the new values.
 */
package ru.melvelix.app.presentation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.melvelix.app.archeoscan.ScanSettings
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SectionLabel
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

@Composable
fun ArcheoScanScreen(onBack: () -> Unit = {}) = Skinned(oakSkin) {
    val skin = localSkin.current
    val context = LocalContext.current
    // Пять долей скана, загруженных из настроек.
    val shares = remember { mutableStateListOf(*ScanSettings.load(context).toTypedArray()) }
    // Сумма долей; при неположительной сумме берётся 1.
    val total = shares.sum().let { if (it <= 0f) 1f else it }
    // Copies exactly the first five shares. Fewer than five loaded values would throw here, and
    // any values beyond five are ignored by matching and saving.
    val currentShares = FloatArray(5) { shares[it] }
    // A null result means no preset fits the current weights; no chip is then highlighted and the
    // caption reads "Свои веса".
    val cur = ScanSettings.matchPreset(currentShares)
    ScreenBackdrop(archeoScanContent(
        sk = skin,
        onBack = onBack,
        cur = cur,
        ctx = context,
        shares = shares,
        total = total,
    ))
}

/**
 * Saves a fresh five-element copy of the list. It runs after every chip click and every slider
 * step, so a single drag writes storage many times.
 */
private fun persist(ctx: Context, shares: SnapshotStateList<Float>) = ScanSettings.save(ctx, FloatArray(5) { shares[it] })

/**
 * The screen's body: the back link, the preset chips ([cur] is the preset the shares match, if any) and one slider
 * per weight with ScanSettings' label and hint and its share of [total]; each change is kept at once.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun archeoScanContent(
    sk: MelvelixSkin,
    onBack: () -> Unit,
    cur: String?,
    ctx: Context,
    shares: SnapshotStateList<Float>,
    total: Float,
): @Composable BoxScope.() -> Unit = {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SlavicHeader("Архео-Скан")
        Column(Modifier.padding(16.dp)) {
            Text("‹ Приборы", color = sk.gold, fontFamily = poluustavFamily,
                modifier = Modifier.clickable { onBack() }.padding(bottom = 12.dp))
            Text("Скан видимой области карты ищет следы скрытых объектов по снимку и рельефу. " +
                "Веса задают, на что он смотрит.", color = sk.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily)
            SectionLabel("Что ищем")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each preset is destructured into its name and weight array. A click copies the
                // weights into shares index by index, so a preset array longer than the list would
                // fail, and a shorter one leaves the remaining shares unchanged.
                ScanSettings.PRESETS.forEach { (name, w) ->
                    val on = name == cur
                    val shape = RoundedCornerShape(12.dp)
                    // The matched chip is filled gold with backdrop-coloured text and a
                    // full-opacity border; the others are transparent with a 40% gold border.
                    Text(name, color = if (on) sk.backdropBottom else sk.onSurface, fontSize = 12.sp, fontFamily = poluustavFamily,
                        modifier = Modifier.clip(shape).background(if (on) sk.gold else Color.Transparent)
                            .border(1.dp, sk.gold.copy(alpha = if (on) 1f else 0.4f), shape)
                            .clickable { w.forEachIndexed { i, v -> shares[i] = v }; persist(ctx, shares) }
                            .padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
            Text(cur?.let { "Набор: $it" } ?: "Свои веса", color = sk.goldHighlight, fontSize = 13.sp,
                fontFamily = ustavFamily, modifier = Modifier.padding(top = 10.dp))
            SectionLabel("Веса")
            GoldCard(skin = sk) {
                // The label index i also selects shares[i] and HINTS[i], so LABELS, HINTS and the
                // share list must have matching lengths.
                ScanSettings.LABELS.forEachIndexed { i, label ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label, color = sk.onSurface, fontSize = 15.sp, fontFamily = ustavFamily, modifier = Modifier.weight(1f))
                        // Shows the weight's part of the sum, not its raw value: shares 0.5, 0.25,
                        // 0.25, 0, 0 give a total of 1 and read 50 %, 25 %, 25 %, 0 %, 0 %. With
                        // every share at 0 the total falls back to 1, so every row shows 0 %.
                        // Because of rounding, the figures need not add up to 100.
                        Text("${(shares[i] / total * 100).roundToInt()} %", color = sk.gold, fontSize = 15.sp, fontFamily = ustavFamily)
                    }
                    Text(ScanSettings.HINTS[i], color = sk.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily)
                    // No valueRange is given, so the Material 3 slider works over 0 to 1, and each
                    // share set here stays in that range.
                    Slider(
                        value = shares[i],
                        onValueChange = { shares[i] = it; persist(ctx, shares) },
                        colors = SliderDefaults.colors(thumbColor = sk.goldHighlight, activeTrackColor = sk.gold,
                            inactiveTrackColor = sk.gold.copy(alpha = 0.25f)),
                    )
                    // Adds the gap only between rows, not after the last one.
                    if (i < ScanSettings.LABELS.size - 1) Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
