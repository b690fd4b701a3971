package ru.melvelix.app.apexdsp.dsp

/** Сбой захвата звука с его причиной [fault]. */
class CaptureException(val fault: CaptureFault, message: String) : Exception(message)
