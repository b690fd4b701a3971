/*
 * Renders an acknowledgement button that only closes the rules info by setting its flag false.
 */
package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ShowRulesInfoButton(showRulesInfo: MutableState<Boolean>) {
    TextButton({ showRulesInfo.value = false }) { Text("Понятно") }
}
