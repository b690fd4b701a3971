/*
 * Holds the chat's shared colors, avatar gradients, nickname colors and sizes in one object,
 * mostly drawn from theme colors. Per-user colors come from an id taken modulo the seven-entry
 * palettes, so the same id always gets the same entry, while a room gets its id from its name's
 * hash.
 */
package ru.melvelix.app.chat

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.goldHighlight
import ru.melvelix.app.core.ui.theme.oakBottom
import ru.melvelix.app.core.ui.theme.oakPanel
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.parchmentDim

/**
 * Единая палитра и размеры чата.
 */
internal object Tg {
    val Bar = oakPanel
    val ListBg = Color(0xFF211206)
    val Divider = gold.copy(alpha = 0.10f)
    val Title = parchment
    val Dim = parchmentDim
    val Accent = gold

    // Пузыри: входящие и исходящие.
    val BubbleIn = Color(0xFF3A230F)
    val BubbleOut = Color(0xFF654510)
    val TimeIn = parchmentDim.copy(alpha = 0.85f)
    val TimeOut = goldHighlight.copy(alpha = 0.72f)
    val ServiceBg = oakBottom.copy(alpha = 0.62f)
    val Online = Color(0xFF8FC45A)
    val Red = Color(0xFFE83D28)

    // Аватарные градиенты: пары цветов, выбираемые по id.
    private val avatarColors = listOf(
        Color(0xFFD9573B) to Color(0xFFE8805F), Color(0xFFD08A2A) to Color(0xFFE6AD52),
        Color(0xFF93657F) to Color(0xFFB08699), Color(0xFF7F9A3E) to Color(0xFFA0B861),
        Color(0xFF4F8C84) to Color(0xFF73AAA2), Color(0xFF5F7FA0) to Color(0xFF86A2BF),
        Color(0xFFB8644E) to Color(0xFFD38770)
    )
    fun avatarGradient(id: Int): Brush {
        // floorMod keeps the index within 0..6 even for negative ids: id -1 picks entry 6, id 9
        // picks entry 2.
        val (first, second) = avatarColors[Math.floorMod(id, avatarColors.size)]
        // Puts the pair's second color at the top and the first at the bottom.
        return Brush.verticalGradient(listOf(second, first))
    }

    // Цвета ников, выбираемые по id.
    private val nickColors = listOf(
        Color(0xFFF08A6C), Color(0xFFF0B550), Color(0xFFC89AB0), Color(0xFFB2C86C),
        Color(0xFF86C2B8), Color(0xFF9CB6D2), Color(0xFFE19A83)
    )
    /**
     * Ids that differ by seven, such as 0 and 7, get the same color.
     */
    fun nickColor(id: Int): Color = nickColors[Math.floorMod(id, nickColors.size)]

    /**
     * String.hashCode can be negative, which the floorMod in the functions above accepts, and the
     * same room name always yields the same value.
     */
    fun roomColorId(room: String): Int = room.hashCode()

    val TopBarHeight: Dp = 56.dp
    val RowHeight: Dp = 72.dp
    val ListAvatar: Dp = 54.dp
    val BarAvatar: Dp = 42.dp
    val GroupAvatar: Dp = 38.dp
    val TailWidth: Dp = 6.dp
}
