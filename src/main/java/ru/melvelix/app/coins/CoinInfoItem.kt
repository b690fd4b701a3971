/*
 * Renders catalog info as a lazy-list item. A section label joins the info's title and span, and
 * the lead text below it uses the dim skin colour and the poluustav font.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.SectionLabel
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

@Composable
internal fun LazyItemScope.CoinInfoItem(info: CoinCatalogInfo, skin: MelvelixSkin) {
    Column(Modifier.padding(top = 6.dp)) {
        // For example, title "X" and span "1700–1725" give the label "X · 1700–1725".
        SectionLabel("${info.title} · ${info.span}")
        Text(
            info.lead,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily
        )
    }
}
