/*
 * Stores every ProfileScreen callback plus three integer flags and implements the (Composer, Int)
 * function type, so it can be called as a restart function. invoke passes all stored values in
 * constructor order, then composer and force, to profileScreenLambda16.
 */
package ru.melvelix.app.presentation

import androidx.compose.runtime.Composer

/** Re-runs ProfileScreen with the same callbacks and flags when its scope is recomposed. */
class ProfileScreenRestartLambda(
    @JvmField val onOpenPersonal: () -> Unit,
    @JvmField val onOpenMyAds: () -> Unit,
    @JvmField val onOpenMarkers: () -> Unit,
    @JvmField val onOpenGallery: () -> Unit,
    @JvmField val onOpenTracker: () -> Unit,
    @JvmField val onOpenDownloaded: () -> Unit,
    @JvmField val onOpenCoins: () -> Unit,
    @JvmField val onOpenOsmPack: () -> Unit,
    @JvmField val onOpenScan: () -> Unit,
    @JvmField val onOpenNews: () -> Unit,
    @JvmField val onOpenResources: () -> Unit,
    @JvmField val onOpenAbout: () -> Unit,
    @JvmField val onOpenSupport: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // The argument order must match profileScreenLambda16's parameters. All thirteen callbacks
        // share the type () -> Unit, so a swap would still compile.
        profileScreenLambda16(
            onOpenPersonal, onOpenMyAds, onOpenMarkers, onOpenGallery, onOpenTracker, onOpenDownloaded,
            onOpenCoins, onOpenOsmPack, onOpenScan, onOpenNews, onOpenResources, onOpenAbout, onOpenSupport,
            changed, changed1, defaults, composer, force
        )
    }
}
