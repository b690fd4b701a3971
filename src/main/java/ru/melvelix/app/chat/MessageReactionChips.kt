/*
 * Draws one clickable chip per reaction on a chat message, showing the reaction key and how many
 * users chose it. A chip is filled with the accent colour when the current user is among them, and
 * tapping it passes the key to onReact.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
internal class MessageReactionChips(
    private val message: ChatMessage,
    private val me: Int,
    private val mine: Boolean,
    private val onReact: (String) -> Unit,
) {
    /**
     * Declared on FlowRowScope, so it can only be called inside a FlowRow content block.
     */
    @Composable
    fun FlowRowScope.Content() {
        for ((key, users) in message.reactions) {
            val active = users.contains(me)
            // Inactive chips get a dark tint on the user's own messages and a faint title tint on
            // others.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (active) Tg.Accent else if (mine) Color.Black.copy(alpha = .2f) else Tg.Title.copy(alpha = .1f))
                    .clickable { onReact(key) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(key, fontSize = 15.sp)
                Spacer(Modifier.width(4.dp))
                // On an active chip the count switches to the list background colour, to contrast
                // with the accent fill.
                Text(users.size.toString(), color = if (active) Tg.ListBg else Tg.Title, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
