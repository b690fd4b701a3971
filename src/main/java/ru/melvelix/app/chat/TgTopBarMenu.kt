/*
 * Shows a three-dot button in a top-bar row that opens a dropdown menu. The open flag and the
 * chosen action live in MutableState holders owned by the caller; each item first closes the menu,
 * then sets the profile or rules state for the caller to react to.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun RowScope.TgTopBarMenu(topMenu: MutableState<Boolean>, dmWith: Int?,
                                  userSheet: MutableState<Int?>, showRulesInfo: MutableState<Boolean>) {
    Box {
        IconButton({ topMenu.value = true }) {
            Icon(Icons.Filled.MoreVert, "Меню", tint = Color.White)
        }
        DropdownMenu(expanded = topMenu.value, onDismissRequest = { topMenu.value = false },
            containerColor = Tg.Bar
        ) {
            // The profile entry exists only in a direct chat, and it passes the peer id to the
            // user sheet.
            if (dmWith != null) {
                MenuItem(Icons.Filled.Person, "Профиль") {
                    topMenu.value = false
                    userSheet.value = dmWith
                }
            }
            // This entry is shown in rooms and direct chats alike.
            MenuItem(Icons.Filled.Gavel, "Правила чата") {
                topMenu.value = false
                showRulesInfo.value = true
            }
        }
    }
}
