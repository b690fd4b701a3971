package ru.melvelix.app.coins

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
