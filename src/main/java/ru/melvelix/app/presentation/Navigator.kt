package ru.melvelix.app.presentation

import android.content.Intent
import android.net.Uri

/** Intents that hand a marker's point to other apps: a map to stand at it, a navigator to walk to it. */
object Navigator {
    /** The point on a map app, pinned: where to stand. */
    fun whereToStand(lat: Double, lon: Double): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon"))

    /** A walking route to the point in a navigator app. */
    fun walk(lat: Double, lon: Double): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lon&mode=w"))
}
