/*
 * Eight coarse sky conditions, ordered from clear through precipitation to storm.
 */
package ru.melvelix.app.weather

enum class Sky { CLEAR, PARTLY, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, STORM }
