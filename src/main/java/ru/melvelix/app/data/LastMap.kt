/*
 * Persists a single map id plus a user flag in private shared preferences.
 */
package ru.melvelix.app.data

import android.content.Context

object LastMap {
    private const val PREF = "melvelix_lastmap"
    private fun getPreferences(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun set(ctx: Context, id: Int, user: Boolean) = getPreferences(ctx).edit().putInt("id", id).putBoolean("user", user).apply()
    /**
     * Stored ids of zero or less, including the unset default of 0, return null.
     */
    fun get(ctx: Context): Pair<Int, Boolean>? { val id = getPreferences(ctx).getInt("id",0); return if (id>0) id to getPreferences(ctx).getBoolean("user", false) else null }
}
