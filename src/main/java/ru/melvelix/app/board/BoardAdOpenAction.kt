/*
 * Turns the per-ad open callback into a no-argument click action that passes the ad's id.
 */
package ru.melvelix.app.board

internal class BoardAdOpenAction(val onOpenAd: Function1<Int, Unit>, val ad: BoardAd) : Function0<Unit> {
    override fun invoke() {
        onOpenAd(ad.id)
    }
}
