/*
 * Lists the five display modes, each paired with its Russian on-screen title.
 */
package ru.melvelix.app.apexdsp.ui

enum class ApexMode(val title: String) {
    XRAY("Рентген"),
    MINT("Чекан"),
    ROTOR("Ротор"),
    IMPRINT("Слепок"),
    WATERFALL("Водопад"),
}
