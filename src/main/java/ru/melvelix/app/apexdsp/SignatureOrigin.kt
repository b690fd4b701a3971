package ru.melvelix.app.apexdsp

/**
 * Reordering these entries changes their ordinals and compareTo order.
 */
enum class SignatureOrigin {
    LOCAL,   // записано в этом приложении
    IMPORT,  // импортировано
    CLOUD,   // получено с сервера
}
