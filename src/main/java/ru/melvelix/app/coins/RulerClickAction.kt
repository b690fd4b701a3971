/*
 * Binds one ruler to onRuler so that invoking this passes that ruler's id.
 */
package ru.melvelix.app.coins

internal class RulerClickAction(private val onRuler: (Int) -> Unit, private val ruler: Ruler) : () -> Unit {
    override fun invoke() {
        onRuler(ruler.id)
    }
}
