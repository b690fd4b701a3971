/*
 * Holds every argument of the Sentinel panel and passes all of them unchanged to
 * sentinelPanelRestart. All fields are vals, so each call uses the values captured at
 * construction.
 */
package ru.melvelix.app.presentation

import androidx.compose.runtime.Composer
import ru.melvelix.app.sentinel.Product
import ru.melvelix.app.sentinel.SceneDates
import ru.melvelix.app.sentinel.Season

// Re-invokes the Sentinel panel composable with its captured arguments on recomposition.
class SentinelPanelRestartLambda(
    val product: Product,
    val onProductSelected: (Product) -> Unit,
    val enabled: Boolean,
    val onSeasonSelected: (Season) -> Unit,
    val season: Season,
    val onSeasonChanged: (Season) -> Unit,
    val scenes: List<SceneDates.DateOption>,
    val dateOption: SceneDates.DateOption,
    val onDateOptionSelected: (SceneDates.DateOption) -> Unit,
    val onDismiss: () -> Unit,
    val scale: Float,
    val onScaleChanged: (Float) -> Unit,
    val showTrack: Boolean,
    val tick: Int,
    val visible: Boolean,
    val onVisibleChange: (Boolean) -> Unit,
    val loading: Boolean,
    val onRetry: () -> Unit,
    val title: String,
    val subtitle: String,
    val minZoom: Int,
    val maxZoom: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The order matches sentinelPanelRestart's parameter list, and a swap between same-typed
     * neighbours such as the two Season callbacks or minZoom and maxZoom would still compile. p1
     * must be a Composer and p2 an Int, or the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = sentinelPanelRestart(
        this.product,
        this.onProductSelected,
        this.enabled,
        this.onSeasonSelected,
        this.season,
        this.onSeasonChanged,
        this.scenes,
        this.dateOption,
        this.onDateOptionSelected,
        this.onDismiss,
        this.scale,
        this.onScaleChanged,
        this.showTrack,
        this.tick,
        this.visible,
        this.onVisibleChange,
        this.loading,
        this.onRetry,
        this.title,
        this.subtitle,
        this.minZoom,
        this.maxZoom,
        p1 as Composer,
        p2 as Int
    )
}
