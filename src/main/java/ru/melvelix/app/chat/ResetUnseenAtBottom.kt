package ru.melvelix.app.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Реверсивный список: index 0 = низ.
private fun resetUnseenAtBottom(atBottom: State<Boolean>, unseen: MutableIntState) {
    // At the bottom every new message is visible, so the counter clears.
    if (atBottom.value) unseen.intValue = 0
}
