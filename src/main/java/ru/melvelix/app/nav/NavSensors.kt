/*
 * Gathers location fixes and a rotation-vector heading and exposes them as Compose state. start
 * seeds from a cached fix under two minutes old, then requests GPS and network updates on the main
 * looper and registers the rotation sensor; stop undoes both. onLocationChanged filters out weaker
 * fixes, refreshes the declination that onSensorChanged adds to the magnetic azimuth, and mirrors
 * coordinates into NavState. onSensorChanged turns the rotation vector into a true azimuth,
 * smooths it and throttles writes to compass.
 */
package ru.melvelix.app.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class NavSensors(ctx: Context) : SensorEventListener, LocationListener {
    /**
     * Null when the service is absent; every later use goes through ?., so location then stays
     * silently off.
     */
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rot = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    val hasCompass = rot != null

    var fix by mutableStateOf<Location?>(null)
    var compass by mutableStateOf<Double?>(null)   // азимут телефона, градусы
    // Флаг низкой точности магнитометра: показываем «откалибруйте»
    var accuracyLow by mutableStateOf(false)

    private var declination = 0f   // магнитное → истинное, градусы
    /**
     * NaN means no reading yet, so the first azimuth is taken unsmoothed.
     */
    private var smooth = Double.NaN
    /**
     * Wall-clock milliseconds of the last write to compass.
     */
    private var lastEmit = 0L

    fun start(ctx: Context) {
        val fine = PackageManager.PERMISSION_GRANTED ==
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        if (fine) {
            // Provider failures are swallowed here so the compass below still gets registered.
            runCatching {
                val nowNs = SystemClock.elapsedRealtimeNanos()
                // Отсекаем кэши старше 2 мин.
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .mapNotNull { p -> runCatching { lm?.getLastKnownLocation(p) }.getOrNull() }
                    .filter { l ->
                        val ageNs = nowNs - l.elapsedRealtimeNanos
                        ageNs < 120_000_000_000L
                    }
                    .maxByOrNull { l -> l.elapsedRealtimeNanos }
                    ?.let { cached -> if (fix == null) onLocationChanged(cached) }
                if (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                    // Every 1000 ms with no minimum distance; network below uses 3000 ms.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
                }
                if (lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 0f, this, Looper.getMainLooper())
                }
            }
        }
        // Компас регистрируем независимо от разрешения на геолокацию.
        if (rot != null) sm?.registerListener(this, rot, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        runCatching { lm?.removeUpdates(this) }
        sm?.unregisterListener(this)
    }

    override fun onLocationChanged(l: Location) {
        val cur = fix
        // Time from the current fix to the new one; Long.MAX_VALUE is never read because both
        // checks also require cur != null.
        val curAgeMs = if (cur != null)
            (l.elapsedRealtimeNanos - cur.elapsedRealtimeNanos) / 1_000_000 else Long.MAX_VALUE
        // NETWORK-фикс не отменяет недавний GPS-фикс.
        if (cur != null &&
            l.provider == LocationManager.NETWORK_PROVIDER &&
            cur.provider == LocationManager.GPS_PROVIDER &&
            curAgeMs < 15_000 &&
            cur.accuracy < l.accuracy
        ) return
        // Фикс хуже 60 м не затирает недавний отчётливо лучший
        if (cur != null &&
            l.hasAccuracy() &&
            l.accuracy > 60f &&
            cur.accuracy < l.accuracy &&
            curAgeMs < 20_000
        ) return
        // Until the first fix, declination stays 0 and the heading is magnetic.
        declination = GeomagneticField(
            l.latitude.toFloat(), l.longitude.toFloat(),
            l.altitude.toFloat(), l.time
        ).declination
        fix = l
        NavState.myLat = l.latitude
        NavState.myLon = l.longitude
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}

    private val rm = FloatArray(9)
    private val orient = FloatArray(3)

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rm, e.values)
        SensorManager.getOrientation(rm, orient)
        // Example: orientation -90° with declination 10 gives (-80 + 360) % 360 = 280.
        val az = ((Math.toDegrees(orient[0].toDouble()) + declination) + 360) % 360
        // Циркулярное сглаживание (избегаем разворота 0↔360).
        smooth = if (smooth.isNaN()) az else {
            // Moves smooth a fifth of the way along the difference NavGeo.angleDiff reports, then
            // wraps into 0..360.
            val delta = NavGeo.angleDiff(az, smooth)
            (smooth + delta * 0.2 + 360) % 360
        }
        val now = System.currentTimeMillis()
        // Writes at most about every 80 ms, while smoothing still takes in every event.
        if (now - lastEmit > 80) { lastEmit = now; compass = smooth }
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {
        // Medium or high accuracy clears the flag.
        accuracyLow = a == SensorManager.SENSOR_STATUS_UNRELIABLE ||
            a == SensorManager.SENSOR_STATUS_ACCURACY_LOW
    }
}
