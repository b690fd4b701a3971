package ru.melvelix.app.mapimport

/** Отмена импорта. */
class ImportCancelled : Exception("импорт отменён")
