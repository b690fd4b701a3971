/*
 * Draws the row that starts a user map import: a gold card holding a plus sign and three lines of
 * text, where a tap anywhere on the card calls the injected onImport callback. All colors come
 * from the MelvelixSkin passed in. Content is an extension on LazyItemScope, so it can only be
 * called from inside a lazy list item block.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

class CategoryItemContent(private val onImport: () -> Unit, private val skin: MelvelixSkin) {

    @Composable
    fun LazyItemScope.Content() {
        // The clickable modifier sits on the card itself, so the whole card, not just the plus
        // sign or the text, is the tap target for onImport.
        GoldCard(modifier = Modifier.clickable(onClick = onImport)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "＋",
                    color = skin.gold,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives this column all the width left after the plus sign and the 12
                // dp gap, so the long format line wraps inside the card instead of widening the
                // row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(text = "Загрузить свою карту", color = skin.onSurface, fontSize = 16.sp, fontFamily = ustavFamily)
                    // Lists the map formats accepted for import, in the dimmed skin color at a
                    // smaller size than the title.
                    Text(
                        text = "MBTiles · OziExplorer (.map с картинкой) · KMZ / KML · OruxMaps · SQLiteDB",
                        color = skin.onSurfaceDim,
                        fontSize = 12.sp,
                        fontFamily = poluustavFamily,
                    )
                    // The hint is dimmed further by copying onSurfaceDim with 0.75 alpha, so it
                    // reads below the format list.
                    Text(
                        text = "файлы, лежащие рядом, выбирайте вместе или упакуйте в ZIP",
                        color = skin.onSurfaceDim.copy(alpha = 0.75f),
                        fontSize = 11.sp,
                        fontFamily = poluustavFamily,
                    )
                }
            }
        }
    }
}
