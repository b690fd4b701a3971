package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.apexdsp.TargetClass
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

/** Грунты на выбор; поле грунта в подписи — свободная строка, чипы лишь подставляют её. */
private val soils = listOf("песок", "суглинок", "глина", "чернозём", "торф")

/** Выбор грунта чипами. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SoilChips(k: MelvelixSkin, soil: String, onSoil: (String) -> Unit, enabled: Boolean) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("грунт", color = k.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily,
            modifier = Modifier.padding(vertical = 5.dp))
        soils.forEach { s -> Chip(k, s, s == soil, enabled) { onSoil(s) } }
    }
}

/** Выбор класса цели: [onPick] получает имя [TargetClass]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClassPicker(k: MelvelixSkin, cls: String, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TargetClass.entries.forEach { c -> Chip(k, c.title, c.name == cls, true) { onPick(c.name) } }
    }
}

@Composable
private fun Chip(k: MelvelixSkin, text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Text(
        text,
        modifier = Modifier.clip(shape)
            .background(if (selected) k.gold else Color.Transparent)
            .border(1.dp, k.gold.copy(alpha = if (selected) 1f else 0.4f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) k.backdropBottom else if (enabled) k.onSurface else k.onSurfaceDim,
        fontSize = 11.sp, fontFamily = poluustavFamily,
    )
}
