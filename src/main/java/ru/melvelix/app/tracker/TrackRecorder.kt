/*
 * Keeps one recording at a time in a process-wide object. start first saves any track left in the
 * recovery file, then resets the counters and empties that file. It then subscribes to GPS fixes
 * on the main looper and starts TrackService. Each fix goes through onFix, which adds a point
 * under the list's lock, updates distance, speed and altitude, and appends the point to the
 * recovery file. stopAndSave unsubscribes, stops the service and saves a copy of the points.
 */
package ru.melvelix.app.tracker

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import ru.melvelix.app.data.TrackMeta
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks

/**
 * Запись GPS-трека: фиксы LocationManager копятся в точки, живые цифры — Compose-состояние.
 * Каждая точка дописывается строкой в файл рекавери [Tracks.recoveryFile]; запись, оборванная
 * вместе с процессом, сохраняется из него при следующем старте. Пока идёт запись, работает
 * [TrackService] (уведомление переднего плана).
 */
object TrackRecorder {
    var recording by mutableStateOf(false)
        private set
    /**
     * 0 until the first start; durationS reports 0 in that case.
     */
    var startedAt by mutableLongStateOf(0L)
        private set
    var pointCount by mutableIntStateOf(0)
        private set
    /** Пройдено, м. */
    var distanceM by mutableDoubleStateOf(0.0)
        private set
    var lastSpeedKmh by mutableDoubleStateOf(0.0)
        private set
    var lastAlt by mutableStateOf<Double?>(null)
        private set

    /**
     * Every access in this object locks on the list itself.
     */
    private val points = ArrayList<TrackPoint>()
    private var lm: LocationManager? = null
    /**
     * Set only once updates are granted and cleared on stop; onFix writes the recovery file only
     * while app is set.
     */
    private var app: Context? = null

    private val listener = LocationListener { onFix(it) }

    fun snapshot(): List<TrackPoint> = synchronized(points) { points.toList() }

    /**
     * Whole seconds since start, truncated: 90 500 ms gives 90.
     */
    fun durationS(): Int = if (startedAt == 0L) 0 else ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    /** Начать запись (разрешение на геолокацию уже выдано). */
    fun start(ctx: Context) {
        if (recording) return
        val c = ctx.applicationContext
        // Must come before the file is emptied below, or a track cut off along with the process
        // would be lost.
        recover(c)
        synchronized(points) { points.clear() }
        pointCount = 0; distanceM = 0.0; lastSpeedKmh = 0.0; lastAlt = null
        startedAt = System.currentTimeMillis()
        Tracks.recoveryFile(c).writeText("")
        val m = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Asks for a fix at most once a second with no minimum distance, delivered on the main
            // looper where the Compose state is written.
            m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without permission the call throws. Recording stays false and no service starts,
            // though the counters were reset and the recovery file emptied.
            return
        }
        lm = m; app = c
        recording = true
        ContextCompat.startForegroundService(c, Intent(c, TrackService::class.java))
    }

    /** Остановить запись и сохранить трек; null — точек слишком мало. */
    fun stopAndSave(ctx: Context, name: String = ""): TrackMeta? {
        if (!recording) return null
        lm?.removeUpdates(listener)
        lm = null; app = null
        recording = false
        val c = ctx.applicationContext
        c.stopService(Intent(c, TrackService::class.java))
        return Tracks.save(c, name, snapshot(), startedAt, durationS())
    }

    private fun onFix(l: Location) {
        val p = TrackPoint(l.latitude, l.longitude, if (l.hasAltitude()) l.altitude else null, l.time)
        // Reads the previous point and appends the new one in a single locked step.
        val prev = synchronized(points) { points.lastOrNull().also { points.add(p) } }
        if (prev != null) {
            val d = Tracks.distance(prev.lat, prev.lon, p.lat, p.lon)
            distanceM += d
            val dt = (p.t - prev.t) / 1000.0
            // The fix's own speed wins (2.5 m/s gives 9 km/h). Otherwise it is distance over time
            // (10 m in 2 s gives 18 km/h). With no positive time gap, the last value stays.
            lastSpeedKmh = if (l.hasSpeed()) l.speed * 3.6 else if (dt > 0) d / dt * 3.6 else lastSpeedKmh
        } else if (l.hasSpeed()) lastSpeedKmh = l.speed * 3.6
        // A fix without altitude keeps the last known one.
        if (p.ele != null) lastAlt = p.ele
        pointCount++
        app?.let { c -> runCatching { Tracks.recoveryFile(c).appendText("${p.lat},${p.lon},${p.ele ?: ""},${p.t}\n") } }
    }

    /** Трек, оставшийся в файле рекавери от оборванной записи, сохраняется как обычный. */
    private fun recover(c: Context) {
        val f = Tracks.recoveryFile(c)
        if (!f.exists()) return
        // Lines with fewer than four fields or with unparsable numbers are dropped; an empty
        // altitude field becomes null.
        val pts = f.readLines().mapNotNull { line ->
            val v = line.split(',')
            if (v.size < 4) null
            else runCatching { TrackPoint(v[0].toDouble(), v[1].toDouble(), v[2].toDoubleOrNull(), v[3].toLong()) }.getOrNull()
        }
        // Needs two points; duration runs from the first fix's time to the last, so 1000 and 61000
        // ms give 60 s.
        if (pts.size >= 2) Tracks.save(c, "", pts, pts.first().t, ((pts.last().t - pts.first().t) / 1000).toInt())
    }
}
