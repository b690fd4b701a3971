/*
 * Lists the three base map layers, each with its Russian display title.
 */
package ru.melvelix.app.presentation

enum class BaseLayer(val title: String) { SAT("Спутник"), SAT_LABELS("Спутник+названия"), TOPO("Карта OSM") }
