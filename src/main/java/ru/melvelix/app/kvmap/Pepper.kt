package ru.melvelix.app.kvmap

/** Вшитый в код приложения «пепер», 32 байта. */
val APP_PEPPER: ByteArray = ByteArray(32)
