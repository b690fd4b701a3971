/*
 * Shows two actions for a picked map object. One starts navigation to its point and the other
 * passes the point to addAt. Both then set osmInfoState to null.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import org.osmdroid.util.GeoPoint

import ru.melvelix.app.nav.NavState
import ru.melvelix.app.nav.NavTarget
import ru.melvelix.app.osm.OsmInfo

@Composable
internal fun InfoButtonsRow(info: OsmInfo, point: GeoPoint, osmInfoState: MutableState<Pair<OsmInfo, GeoPoint>?>, addAt: MutableState<GeoPoint?>) {
    Row(verticalAlignment = Alignment.Top) {
        // Keywords are matched against the lowercased type, title and note joined by spaces, so a
        // hit in any one of them attaches the heritage warning to the target. Otherwise the
        // warning is null.
        TextButton(onClick = {
            val text = (info.type + " " + info.title + " " + info.note).lowercase()
            // Для объектов культурного наследия к маршруту прикладывается предупреждение
            val warn = if (text.contains("археолог") || text.contains("охран") || text.contains("243") ||
                text.contains("курган") || text.contains("городищ")) "Объект культурного наследия: поиск и раскопки без открытого листа запрещены (ст. 243.2 УК РФ)" else null
            NavState.start(NavTarget(point.latitude, point.longitude, info.title, warn)); osmInfoState.value = null
        }) { Text("Маршрут") }
        // Only sets addAt to the point and clears osmInfoState; nothing is saved at this step.
        TextButton(onClick = { addAt.value = point; osmInfoState.value = null }) { Text("+ В «Мои карты»") }
    }
}
