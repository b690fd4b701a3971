/*
 * Holds two Compose label lambdas that draw fixed text in gold with ustavFamily. They are stored
 * as values so callers can pass them directly as content slots.
 */
package ru.melvelix.app.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.ustavFamily

internal object NavPanelLabels {
    /**
     * The RowScope receiver lets it serve as row-scoped content, such as a button body.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", color = gold, fontFamily = ustavFamily)
    }

    val openInNavigatorLabel: @Composable () -> Unit = {
        Text(
            text = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432 \u043d\u0430\u0432\u0438\u0433\u0430\u0442\u043e\u0440\u0435",
            color = gold,
            fontFamily = ustavFamily,
        )
    }
}
