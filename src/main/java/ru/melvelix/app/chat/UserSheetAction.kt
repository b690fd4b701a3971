/*
 * Bundles a scope, user id, flag and two states into a no-argument function that calls
 * userSheetClick with them and returns its result.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class UserSheetAction(
    private val scope: CoroutineScope,
    private val userId: Int,
    private val flag: Boolean,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any = userSheetClick(scope, userId, flag, first, second)
}
