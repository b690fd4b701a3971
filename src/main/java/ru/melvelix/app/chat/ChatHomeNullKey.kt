package ru.melvelix.app.chat

import kotlin.jvm.internal.Lambda

// Default content type for chat list items: none.
object ChatHomeNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all chat rows share one content type.
     */
    override fun invoke(it: Any?) = null
}
