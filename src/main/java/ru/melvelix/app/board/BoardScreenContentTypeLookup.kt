/*
 * Turns a per-item content-type function into a per-index one by reading the item at that index
 * first.
 */
package ru.melvelix.app.board

private class BoardScreenContentTypeLookup(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
