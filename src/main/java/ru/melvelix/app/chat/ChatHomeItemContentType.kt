package ru.melvelix.app.chat

import kotlin.jvm.internal.Lambda

// Maps a list index to the content type of the item at that index.
class ChatHomeItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * A null content type is allowed; the index must be valid for items.
     */
    operator override fun invoke(it: Int) = contentType.invoke(items[it])
}
