package ru.melvelix.app.mapimport

/** Понятная пользователю ошибка. */
class ImportException(message: String) : Exception(message)
