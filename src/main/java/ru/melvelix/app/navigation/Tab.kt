/*
 * Lists the app's top-level navigation destinations, each pairing a route string with a Russian
 * label and a filled Material icon.
 */
package ru.melvelix.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Kotlin's entries and values() return these in declaration order, so iterating them yields Home
 * first and Profile last.
 */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Home("home", "Главная", Icons.Filled.Home),
    Maps("maps", "Карты", Icons.Filled.Map),
    Tools("tools", "Приборы", Icons.Filled.Sensors),
    Chat("chat", "Чат", Icons.Filled.Forum),
    Profile("profile", "Кабинет", Icons.Filled.Person),
}
