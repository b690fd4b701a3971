/*
 * Sort options for the map list, each paired with a Russian title.
 */
package ru.melvelix.app.presentation

/** Варианты сортировки списка карт. */
enum class MapSort(val title: String) {
    NAME("По названию"),
    YEAR("По году"),
    SIZE("По размеру"),
    EPOCH("По разделу"),
    DOWNLOADED("Сначала скачанные"),
}
