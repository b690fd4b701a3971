/*
 * Holds two fixed Compose content lambdas for a RowScope slot such as a button's, each a 15 sp
 * caption in ustavFamily; as vals, each lambda is created once and reused.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.theme.ustavFamily

/** Содержимое кнопок экрана обучения: запись эталона и сохранение в базу. */
object TrainingButtonLabels {

    internal val recordLabel: @Composable RowScope.() -> Unit = {
        Text("ЗАПИСАТЬ ЭТАЛОН", fontSize = 15.sp, fontFamily = ustavFamily)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("СОХРАНИТЬ В БАЗУ", fontSize = 15.sp, fontFamily = ustavFamily)
    }
}
