/*
 * Finds scene date options for a bounding box within the season's from–to range.
 */
package ru.melvelix.app.presentation

import org.osmdroid.util.BoundingBox

import ru.melvelix.app.sentinel.SceneDates
import ru.melvelix.app.sentinel.Season

/**
 * Coordinates are passed as west, south, east, north.
 */
internal suspend fun sentinelSearchBody(
    box: BoundingBox,
    season: Season,
): List<SceneDates.DateOption> = SceneDates.find(
    box.lonWest, box.latSouth, box.lonEast, box.latNorth, season.from, season.to,
)
