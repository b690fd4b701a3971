/*
 * Draws the content of a chat button row: a 20 dp chat icon, an 8 dp gap, then a label chosen by
 * login state. The class stands in for a composable lambda with a RowScope receiver, which arrives
 * in invoke as the unused scope parameter.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class AdScreenChatButton(val loggedIn: Boolean) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The description is null, so accessibility services skip the icon and read only the label
        // below.
        Icon(
            Icons.Filled.Chat,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // When loggedIn is true the label asks the user to write to the seller; otherwise it asks
        // them to sign in first.
        Text(
            if (loggedIn) "Написать продавцу" else "Войдите, чтобы написать",
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
