package ru.melvelix.app.presentation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import ru.melvelix.app.archeoscan.ScanSettings
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.oakSkin

@Composable
fun ArcheoScanScreen(onBack: () -> Unit = {}) = Skinned(oakSkin) {
    val skin = localSkin.current
    val context = LocalContext.current
    // Пять долей скана, загруженных из настроек.
    val shares = remember { mutableStateListOf(*ScanSettings.load(context).toTypedArray()) }
    // Сумма долей; при неположительной сумме берётся 1.
    val total = shares.sum().let { if (it <= 0f) 1f else it }
    // Snapshot of the first five shares, rebuilt on every recomposition so the preset match
    // follows edits; shares must hold at least five entries or indexing throws.
    val currentShares = FloatArray(5) { shares[it] }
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
 * Saves the same first five shares that the screen matches against presets.
 */
private fun persist(ctx: Context, shares: SnapshotStateList<Float>) = ScanSettings.save(ctx, FloatArray(5) { shares[it] })
