/*
 * Lays out the «Приборы» tab as a scrolling column: a header, then one gold card of four menu rows
 * split by dividers, each row calling its matching callback. The screen keeps no state and does no
 * navigation itself; the caller decides what each callback opens.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader

/** Вкладка «Приборы»: четыре инструмента, каждый открывает свой экран. */
@Composable
fun ToolsScreen(onApex: () -> Unit, onArcheo: () -> Unit, onNebosvod: () -> Unit, onWeather: () -> Unit) {
    ScreenBackdrop {
        // Scrolling keeps the card reachable on short screens, and the side padding sits inside
        // the scrolling area.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SlavicHeader("Приборы")
            GoldCard {
                MenuItem(Icons.Filled.Radar, "APEX — детектор", null, onApex)
                MenuDivider()
                MenuItem(Icons.Filled.TravelExplore, "АрхеоСкан", null, onArcheo)
                MenuDivider()
                MenuItem(Icons.Filled.SatelliteAlt, "Небосвод", null, onNebosvod)
                MenuDivider()
                MenuItem(Icons.Filled.Cloud, "Погода", null, onWeather)
            }
        }
    }
}
