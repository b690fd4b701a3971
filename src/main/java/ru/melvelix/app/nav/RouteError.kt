/*
 * Exception raised with a message when a route cannot be produced.
 */
package ru.melvelix.app.nav

class RouteError(message: String) : Exception(message)
