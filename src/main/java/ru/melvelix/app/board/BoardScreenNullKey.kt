package ru.melvelix.app.board

/**
 * Key function that ignores its item and always returns null for every item.
 */
private object BoardScreenNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
