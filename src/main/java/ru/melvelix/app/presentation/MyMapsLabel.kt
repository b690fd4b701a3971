/*
 * Provides the "Мои карты" section heading as a lazy list item lambda.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.SectionLabel

internal val myMapsLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Мои карты") }
