package ru.melvelix.app.apexdsp.ui

import android.content.Context

internal class ApexPrefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("apex", Context.MODE_PRIVATE)
    /**
     * Each getter returns "" when nothing has been stored yet.
     */
    val lastMd: String get() = p.getString("md", "") ?: ""
    val lastCoil: String get() = p.getString("coil", "") ?: ""
    val lastSoil: String get() = p.getString("soil", "") ?: ""
    fun remember(md: String, coil: String, soil: String) {
        // All three keys go in one edit, written asynchronously by apply.
        p.edit().putString("md", md).putString("coil", coil).putString("soil", soil).apply()
    }
}
