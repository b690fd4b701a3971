package ru.melvelix.app.coins

/** Yields no value for any item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so these keys never tell items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
