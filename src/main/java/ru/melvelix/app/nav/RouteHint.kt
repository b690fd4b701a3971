/*
 * Holds an index, a cmd code and an exit number.
 */
package ru.melvelix.app.nav

data class RouteHint(val index: Int, val cmd: Int, val exit: Int)
