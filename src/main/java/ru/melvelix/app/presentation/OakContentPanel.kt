/*
 * Two themed building blocks, a framed panel and a gold primary button, both take their colours
 * from the current LocalSkin. The panel applies clip, background, border and then padding in that
 * order. As a result the fill and the frame follow the rounded corners, and the padding sits
 * inside the frame.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

/** A panel of the skin's panel colour in a thin gold-shadow frame; paddings in dp. */
@Composable
fun OakContentPanel(modifier: Modifier = Modifier, horizontalPadding: Int, verticalPadding: Int, content: @Composable () -> Unit) {
    val s = LocalSkin.current
    // One shape serves clip, background and border, so the fill and the 1 dp frame share the same
    // 8 dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Padding comes after border, so with horizontalPadding 12 the content starts 12 dp inside the
    // frame rather than outside it.
    Box(
        modifier.clip(shape).background(s.panel).border(1.dp, s.panelBorder, shape)
            .padding(horizontal = horizontalPadding.dp, vertical = verticalPadding.dp),
    ) { content() }
}

/** The screen's main action: a gold button with dark text. */
@Composable
fun OakPrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val s = LocalSkin.current
    // The button text uses the skin's dark backdrop colour so it contrasts with the gold
    // container.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(containerColor = s.gold, contentColor = s.backdropBottom),
    ) { Text(text, fontFamily = ustavFamily) }
}
