/*
 * Loads the signature store first, then the Apex settings, both from the given Context.
 */
package ru.melvelix.app.apexdsp.ui

import android.content.Context
import ru.melvelix.app.apexdsp.ApexSettings
import ru.melvelix.app.apexdsp.SignatureStore

private fun loadApexSettings(ctx: Context) {
    SignatureStore.ensureLoaded(ctx)
    ApexSettings.load(ctx)
}
