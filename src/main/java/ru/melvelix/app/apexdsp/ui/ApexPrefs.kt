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

    companion object {
        /** The survey map's two display options, kept under the same "apex" preferences; nothing in the app sets them yet. */
        fun useMsip(ctx: Context): Boolean = ctx.getSharedPreferences("apex", Context.MODE_PRIVATE).getBoolean("msip", false)
        fun msipAgcDb(ctx: Context): Float = ctx.getSharedPreferences("apex", Context.MODE_PRIVATE).getFloat("msip_agc_db", 0f)
    }
}
