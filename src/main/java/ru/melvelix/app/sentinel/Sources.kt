package ru.melvelix.app.sentinel

/**
 * Единственная точка создания источника байтов: по умолчанию [HttpSource],
 * фабрику можно подменить.
 */
object Sources {

    /**
     * Volatile, so a replaced factory is visible to every calling thread.
     */
    @Volatile
    var factory: (String) -> ByteSource = { HttpSource(it) }

    fun open(url: String): ByteSource = factory(url)
}
