package ru.melvelix.app.apexdsp.survey

import kotlinx.serialization.Serializable

/** A 2D point in the plot's local frame. */
@Serializable
data class Point(val x: Double, val y: Double)
