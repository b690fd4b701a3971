/*
 * Shows a small fixed notice at the end of a lazy list. The notice says that the catalog works
 * without a connection and that coin photos stay on the phone once loaded.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

@Composable
internal fun LazyItemScope.CatalogNoticeItem(skin: MelvelixSkin) {
    // The colour is skin.onSurfaceDim at 80% alpha, so this text is fainter than other dim labels.
    // The extra 12 dp top padding sets it apart from the items above.
    Text(
        "Каталог работает без связи. Фотографии монет загружаются с coin-photos.example " +
                "и остаются на телефоне.",
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, end = 4.dp),
        color = skin.onSurfaceDim.copy(alpha = 0.8f), fontSize = 12.sp, fontFamily = poluustavFamily
    )
}
