/*
 * Turns a back-stack entry into the ad editor, where id 0 means create and any other id edits that
 * ad, and turns the editor's back, save and sign-in events into navigation calls.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.board.AdEditScreen

/** Создание объявления (id=0) и редактирование существующего (id объявления). */
internal class AdEditDestination(
    private val nav: NavHostController,
    private val navTo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(e: NavBackStackEntry) {
        // A missing arguments bundle also yields 0, which selects create mode.
        val editId = e.arguments?.getInt("id") ?: 0
        // onSaved pops the editor before opening the new ad, so after creating ad 5 the stack ends
        // with board/ad/5 in place of the editor.
        AdEditScreen(
            editId = editId,
            onBack = { nav.popBackStack() },
            onSaved = { id ->
                nav.popBackStack()
                // новое → открыть созданное; при редактировании — просто назад
                if (editId == 0) nav.navigate("board/ad/$id")
            },
            onAuth = { navTo(Tab.Profile.route) },
        )
    }
}
