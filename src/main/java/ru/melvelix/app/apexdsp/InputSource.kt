package ru.melvelix.app.apexdsp

// Источник звука. Голос доступен только для карты,
// микрофон телефона — только при выборе PHONE.
enum class InputSource { CARD, PHONE }
