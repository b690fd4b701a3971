package ru.melvelix.app.presentation

/** Категория: ключ, название, описание и счётчик. */
internal data class Cat(val key: String, val title: String, val desc: String, val cnt: Int)
