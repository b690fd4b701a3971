/*
 * Adapts onOpenUserMap into a no-argument callback that passes the stored map's id.
 */
package ru.melvelix.app.presentation

import ru.melvelix.app.data.UserMap

class OpenUserMapAction(
    private val onOpenUserMap: (Int) -> Unit,
    private val userMap: UserMap
) : () -> Unit {

    override operator fun invoke() {
        onOpenUserMap(userMap.id)
    }
}
