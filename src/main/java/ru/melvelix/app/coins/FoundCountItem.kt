/*
 * Shows how many coins a search returned, or a nothing-found message when the list is empty.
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
internal fun LazyItemScope.FoundCountItem(found: List<Coin>, skin: MelvelixSkin) {
    // A list of 300 or more gets a trailing plus. For example, 300 coins show "Найдено: 300+" and
    // 12 coins show "Найдено: 12".
    Text(
        if (found.isEmpty()) "Ничего не нашлось" else
            "Найдено: ${found.size}${if (found.size >= 300) "+" else ""}",
        modifier = Modifier.padding(start = 4.dp),
        color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily
    )
}
