package ru.melvelix.app.data

/** Ошибка API с HTTP-кодом и телом ответа. */
class ApiException(val code: Int, val body: String) : Exception("HTTP $code")
