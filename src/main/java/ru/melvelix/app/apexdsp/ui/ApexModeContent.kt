/*
 * Maps an ApexMode to the composable that draws it, passing the same Visual to each, with every
 * mode filling the space it is given.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.melvelix.app.apexdsp.Visual

@Composable
internal fun ApexModeContent(m: ApexMode, v: Visual) { when (m) {
    ApexMode.XRAY -> GroundXray(v, Modifier.fillMaxSize())
    ApexMode.MINT -> CoinStrike(v, Modifier.fillMaxSize())
    ApexMode.ROTOR -> CryptoRotor(v, Modifier.fillMaxSize())
    ApexMode.IMPRINT -> NeuralImprint(v, Modifier.fillMaxSize())
    // Only the waterfall gets an extra 6 dp inset on every side, applied inside its full-size
    // bounds.
    ApexMode.WATERFALL -> TacticalWaterfall(v, Modifier.fillMaxSize().padding(6.dp))
} }
