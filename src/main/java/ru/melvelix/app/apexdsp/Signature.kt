package ru.melvelix.app.apexdsp

/** Learned reference signature. */
class Signature(
    val meta: SignatureMeta,
    /** MFCC values of the signature. */
    val mfcc: FloatArray,
) {
    val frames: Int get() = meta.frames
    val coeffs: Int get() = meta.coeffs

    /**
     * New wrapper sharing the same mfcc array; the array is not copied.
     */
    fun withMeta(m: SignatureMeta): Signature = Signature(m, mfcc)
}
