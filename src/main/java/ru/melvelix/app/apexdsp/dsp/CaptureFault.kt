package ru.melvelix.app.apexdsp.dsp

/** Почему звуковой вход не работает; NONE — работает или открывается. */
enum class CaptureFault {
    NONE,
    NO_PERMISSION,
    NO_CARD,
    OUTPUT_ONLY,
    ROUTED_ELSEWHERE,
    OPEN_FAILED,
    STREAM_LOST,
}
