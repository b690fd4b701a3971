/*
 * Keeps user settings in memory and persists each change to a private preference file. load reads
 * stored values only once, clamps gain and volume, and falls back to CARD for a missing or unknown
 * source. Each setter updates memory, writes with apply, and marks loaded, so a later load does
 * not overwrite a value that was set.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import android.content.SharedPreferences

object ApexSettings {
    private const val FILE = "apex"

    @Volatile private var loaded = false
    @Volatile var gain: Float = ApexConfig.GAIN_DEFAULT; private set
    @Volatile var source: InputSource = InputSource.CARD; private set
    @Volatile var voice: Boolean = true; private set
    @Volatile var voiceVolume: Float = .7f; private set

    /**
     * Voice needs CARD and the phone mic needs PHONE, so exactly one of them is allowed for either
     * source.
     */
    val phoneMicAllowed: Boolean get() = source == InputSource.PHONE
    val voiceAllowed: Boolean get() = source == InputSource.CARD
    val voiceOn: Boolean get() = voiceAllowed && voice

    fun load(ctx: Context) {
        if (loaded) return
        val prefs = prefs(ctx)
        gain = prefs.getFloat("gain", ApexConfig.GAIN_DEFAULT).coerceIn(ApexConfig.GAIN_MIN, ApexConfig.GAIN_MAX)
        // valueOf throws on a stored name that no longer matches an InputSource entry; that case
        // yields CARD.
        source = runCatching {
            InputSource.valueOf(prefs.getString("source", InputSource.CARD.name)!!)
        }.getOrDefault(InputSource.CARD)
        voice = prefs.getBoolean("voice", true)
        voiceVolume = prefs.getFloat("voiceVolume", .7f).coerceIn(0f, 1f)
        loaded = true
    }

    fun setGain(ctx: Context, value: Float) {
        gain = value.coerceIn(ApexConfig.GAIN_MIN, ApexConfig.GAIN_MAX)
        prefs(ctx).edit().putFloat("gain", gain).apply()
        loaded = true
    }

    fun setVoice(ctx: Context, on: Boolean) {
        voice = on
        prefs(ctx).edit().putBoolean("voice", on).apply()
        loaded = true
    }

    fun setVoiceVolume(ctx: Context, value: Float) {
        voiceVolume = value.coerceIn(0f, 1f)
        prefs(ctx).edit().putFloat("voiceVolume", voiceVolume).apply()
        loaded = true
    }

    fun setSource(ctx: Context, value: InputSource) {
        source = value
        prefs(ctx).edit().putString("source", value.name).apply()
        loaded = true
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
