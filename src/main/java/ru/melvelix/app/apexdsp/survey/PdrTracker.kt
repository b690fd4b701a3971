package ru.melvelix.app.apexdsp.survey

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Шагомер + цифровой компас в телефоне: считает шаги (по пикам |a| за вычетом
 * гравитации) и непрерывно отслеживает курс (rotation vector). ДЛИНА шага —
 * эвристика (Weinberg), с возможностью калибровки по известной дистанции.
 */
class PdrTracker(private val ctx: Context) : SensorEventListener {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Volatile var course: Double = 0.0      // рад, курс тела (усреднённый)
        private set
    @Volatile var yaw: Double = 0.0         // рад, сырой yaw телефона
        private set
    @Volatile var swing: Double = 0.0       // рад, отклонение телефона от курса (качание руки)
        private set
    @Volatile var steps = 0
        private set
    @Volatile var stepLength = 0.7           // м, длина шага (адаптивная, Вайнберг)
        private set

    /** K Вайнберга: L = K·(диап.ускорения)^(1/4). Калибруется по известной дистанции. */
    @Volatile var weinbergK = 0.42
    /** Длина "руки" коммутатора у запястья: качание ×L = колебание катушки. */
    @Volatile var armLength = 1.0
    /**
     * Example: a swing of 30° with armLength 1.0 gives 0.5.
     */
    val coilOffset get() = armLength * kotlin.math.sin(swing)

    private var onStep: ((stepLen: Double, heading: Double) -> Unit)? = null

    private var running = false
    // шагомер (пороги для запястья)
    private var gravityLp = 9.81f
    private var rising = false
    private var lastStepAt = 0L
    private var aPrev = 0f
    private var aMax = 0f
    private var aMin = 0f
    private val rot = FloatArray(9)
    private val orient = FloatArray(3)
    // сглаживание курса (медленное слежение, чтобы шум не рвал линии)
    private val alpha = 0.02

    fun hasSensors() = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

    fun start(onStep: (Double, Double) -> Unit) {
        if (running) return
        this.onStep = onStep
        steps = 0
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        (sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        running = true
    }

    fun stop() {
        if (!running) return
        sm.unregisterListener(this)
        running = false
        onStep = null
    }

    /** Калибровка длины шага: пользователь прошёл известную дистанцию за N шагов. */
    fun calibrate(distanceM: Double, overSteps: Int) {
        if (distanceM <= 0 || overSteps <= 0) return
        val newLen = distanceM / overSteps
        // масштабируем K, чтобы длина шага совпала с измеренной
        if (stepLength > 0) weinbergK *= newLen / stepLength
        stepLength = newLen
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR -> onRot(e)
            Sensor.TYPE_ACCELEROMETER -> onAcc(e)
        }
    }

    private fun onRot(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, orient)   // orient[0] — азимут (yaw) телефона
        yaw = orient[0].toDouble()
        // Курс тела = медленно следует за yaw телефона.
        // Качание руки = отклонение телефона от этого курса.
        val dc = LaneReckoner.normalize(yaw - course)
        // The course moves 2% of the wrapped difference per event, so crossing ±π turns the short
        // way.
        course = LaneReckoner.normalize(course + alpha * dc)
        swing = LaneReckoner.normalize(yaw - course)
    }

    private fun onAcc(e: SensorEvent) {
        // |a| − низкочастотная гравитация (фон), чтобы не задирался при положении руки
        val mag = sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2])
        // Slow low-pass with 8% weight per sample; it starts at 9.81 so the first samples are not
        // all taken as motion.
        gravityLp = 0.92f * gravityLp + 0.08f * mag
        val dyn = mag - gravityLp
        if (dyn > aMax) aMax = dyn
        if (dyn < aMin) aMin = dyn
        val now = System.currentTimeMillis()
        val since = now - lastStepAt
        // Шаг = подъём ускорения выше верхнего порога, затем спад ниже нижнего.
        if (!rising && dyn > 1.1f && aPrev <= 1.1f) rising = true
        // A step needs a trough below -0.3 after a rise above 1.1 and at least 260 ms since the
        // last one, so rebounds within one stride are ignored.
        if (rising && dyn < -0.3f && since > 260) {
            rising = false
            lastStepAt = now
            // A gap of 2500 ms or more only restarts timing without counting a step; with
            // lastStepAt at 0, the first step after start is never counted.
            if (since < 2500) {
                val swing = (aMax - aMin).coerceIn(0.5f, 40f)
                // Example: K = 0.42 and a range of 16 gives 0.42 · 16^0.25 = 0.84 m; the range is
                // limited to 0.5..40 and the length to 0.35..1.05 m.
                stepLength = (weinbergK * swing.toDouble().pow(0.25)).coerceIn(0.35, 1.05)
                val len = stepLength
                steps++
                onStep?.invoke(len, course)
            }
            // The range is reset after every trough, counted or not, so each step sees only its
            // own peaks.
            aMax = 0f; aMin = 0f
        }
        aPrev = dyn
    }

    /** Отклонение курса от направления ряда, в градусах. */
    fun driftDegrees(laneHeading: Double): Double =
        Math.toDegrees(abs(LaneReckoner.normalize(course - laneHeading)))

    private fun headingOf(dx: Double, dy: Double) = atan2(dx, dy)

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
