package ru.melvelix.app.board

/** Доменная ошибка доски. */
class BoardError(message: String) : Exception(message)
