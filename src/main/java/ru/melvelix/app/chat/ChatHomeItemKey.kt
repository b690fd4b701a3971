package ru.melvelix.app.chat

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class ChatHomeItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Lambda<Any>(1), Function1<Int, Any> {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    operator override fun invoke(it: Int) = key.invoke(items[it])
}
