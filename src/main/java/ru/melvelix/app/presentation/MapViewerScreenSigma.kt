package ru.melvelix.app.presentation

import androidx.compose.runtime.MutableState
import org.osmdroid.util.BoundingBox
import ru.melvelix.app.sentinel.Product
import ru.melvelix.app.sentinel.Render
import ru.melvelix.app.sentinel.SceneDates
import ru.melvelix.app.sentinel.Target

// Local sigma of the chosen date's scenes over the visible bounds, on a 256-px Web Mercator grid.
internal fun mapViewerScreenSigma(
    dateOption: SceneDates.DateOption,
    bounds: BoundingBox,
    sentProduct: MutableState<Product>,
): Float = Render.localSigma(
    dateOption.scenes,
    sentProduct.value,
    Target.webMercator(bounds.lonWest, bounds.latSouth, bounds.lonEast, bounds.latNorth, 256),
)
