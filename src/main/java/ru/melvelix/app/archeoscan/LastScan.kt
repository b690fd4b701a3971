package ru.melvelix.app.archeoscan

/** Результат последнего скана в памяти. */
object LastScan {
    /**
     * Volatile: a result set on one thread is visible to others.
     */
    @Volatile var result: ArcheoScan.Result? = null
}
