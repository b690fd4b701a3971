package ru.melvelix.app

import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixTheme
import ru.melvelix.app.navigation.AppNav

/** The app's content: its theme around the navigation. */
@Composable
fun AppRoot() = MelvelixTheme { AppNav() }
