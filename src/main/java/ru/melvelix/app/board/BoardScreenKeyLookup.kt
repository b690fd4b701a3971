/*
 * Turns a per-item key function into a per-index one by reading the item at that index.
 */
package ru.melvelix.app.board

private class BoardScreenKeyLookup(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
