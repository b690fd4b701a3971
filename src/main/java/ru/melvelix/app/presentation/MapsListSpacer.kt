/*
 * Gives a lazy list a fixed 4 dp vertical gap, as a LazyItemScope lambda that can be passed
 * wherever an item slot is expected.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val mapsListSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
