/*
 * Shows the body text of the delete dialog, naming the map to be removed and noting it can be
 * downloaded again from the catalog.
 */
package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.data.DownloadedMap

internal class DeleteNoticeText(private val map: DownloadedMap?, private val skin: MelvelixSkin) {
    @Composable
    fun Content() {
        Text(
            "«${map?.name.orEmpty()}» будет удалена с устройства. Её можно скачать снова из каталога.",
            color = skin.onSurface,
            fontSize = 14.sp,
            fontFamily = poluustavFamily,
        )
    }
}
