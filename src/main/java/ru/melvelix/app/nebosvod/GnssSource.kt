/*
 * Merges GNSS satellite status, GPS location updates and the rotation-vector sensor into two
 * flows: a satellite and fix snapshot, and a smoothed compass heading. start registers the
 * satellite and location callbacks on the main looper. Each of those events rebuilds the whole
 * snapshot from the latest sats and last fields. The location callback also refreshes the magnetic
 * declination, which onSensorChanged adds to turn magnetic azimuth into true heading. The running
 * flag makes repeated start and stop calls no-ops.
 */
package ru.melvelix.app.nebosvod

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

/** Единый источник данных: спутники (через GnssStatus), точность, возраст фикса, курс, координаты. */
class GnssSource(ctx: Context) : SensorEventListener {

    private val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rotation: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(GnssSnapshot())
    val state: StateFlow<GnssSnapshot> = _state

    private val _heading = MutableStateFlow<Float?>(null)
    val heading: StateFlow<Float?> = _heading

    /**
     * True only when a rotation vector sensor exists. Without one, heading is never updated from
     * null.
     */
    val hasCompass: Boolean get() = rotation != null

    private var running = false
    private var sats: List<Sat> = emptyList()
    private var last: Location? = null
    private var declination = 0f

    private val status = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(st: GnssStatus) {
            // Replaces the whole list on every callback, one Sat per reported index. Carrier
            // frequency is null when the receiver doesn't report it.
            sats = (0 until st.satelliteCount).map { i ->
                Sat(
                    Constellation.of(st.getConstellationType(i)), st.getSvid(i),
                    st.getElevationDegrees(i), st.getAzimuthDegrees(i),
                    st.getCn0DbHz(i), st.usedInFix(i),
                    if (st.hasCarrierFrequencyHz(i)) st.getCarrierFrequencyHz(i).toDouble() else null
                )
            }
            publish()
        }
    }

    private val listener = LocationListener { l ->
        last = l
        // Computed from the fix's position, altitude and time. It is reused for every heading
        // update until the next fix.
        declination = GeomagneticField(
            l.latitude.toFloat(), l.longitude.toFloat(), l.altitude.toFloat(), l.time
        ).declination
        publish()
    }

    /**
     * Returns true if already running or if registration succeeded. On SecurityException or
     * IllegalArgumentException it removes the status callback and returns false.
     */
    fun start(): Boolean {
        if (running) return true
        return try {
            locationManager.registerGnssStatusCallback(status, main)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper()
            )
            // Seeds the snapshot with a cached fix, preferring GPS over network. Any failure
            // leaves it null. A network fix gives coordinates, but publish reports accuracy only
            // for GPS fixes.
            last = try { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (e: Throwable) { null }
            rotation?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
            running = true
            publish()
            true
        } catch (e: SecurityException) {
            try { locationManager.unregisterGnssStatusCallback(status) } catch (t: Throwable) {}
            false
        } catch (e: IllegalArgumentException) {
            try { locationManager.unregisterGnssStatusCallback(status) } catch (t: Throwable) {}
            false
        }
    }

    /**
     * Removes the callbacks but keeps the last published snapshot and heading.
     */
    fun stop() {
        if (!running) return
        try { locationManager.unregisterGnssStatusCallback(status) } catch (e: Throwable) {}
        try { locationManager.removeUpdates(listener) } catch (e: Throwable) {}
        sensorManager?.unregisterListener(this)
        running = false
    }

    /**
     * Reports false on any exception from the provider query.
     */
    val gpsEnabled: Boolean
        get() = try { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (e: Throwable) { false }

    private fun publish() {
        val l = last
        // Fix age in whole seconds, truncated, from the monotonic clock, so wall-clock changes
        // don't affect it. For example, 2.9 s gives 2.
        val age = l?.let { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000_000L }
        _state.value = GnssSnapshot(
            sats = sats,
            accuracyM = l?.takeIf { it.provider == LocationManager.GPS_PROVIDER && it.hasAccuracy() }?.accuracy,
            fixAgeSec = age,
            lat = l?.latitude,
            lon = l?.longitude,
            timeMs = System.currentTimeMillis()
        )
    }

    private val rot = FloatArray(9)
    private val orientation = FloatArray(3)
    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, orientation)
        // Converts azimuth from radians to degrees and adds declination. The double modulo
        // normalises to [0, 360) because Kotlin's % keeps the sign: -10 becomes 350.
        val target = ((Math.toDegrees(orientation[0].toDouble()).toFloat() + declination) % 360f + 360f) % 360f
        val prev = _heading.value
        // The first reading is taken as is, with no smoothing.
        if (prev == null) { _heading.value = target; return }
        var diff = target - prev
        // Wraps to the shortest signed turn. For prev 350 and target 10, diff is 20, not -340.
        if (diff > 180f) diff -= 360f
        // Each update moves 20% of the remaining gap: a diff of 20 shifts by 4°. Updates stop once
        // the gap falls below 0.4°.
        if (diff < -180f) diff += 360f
        // Ignore jitter, otherwise smooth towards the new heading
        if (abs(diff) >= 0.4f) _heading.value = ((prev + diff * 0.2f) % 360f + 360f) % 360f
    }
    /**
     * Sensor accuracy changes are ignored.
     */
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
