/*
 * Solves a square linear system by Gaussian elimination with partial pivoting, then back
 * substitution. It works on copies, so the caller's matrix and right-hand side stay unchanged. The
 * system size is taken from rhs.size.
 */
package ru.melvelix.app.mapimport.geo

import kotlin.math.abs

/** Решение небольшой системы уравнений методом Гаусса с выбором главного элемента. */
fun solve(m: Array<DoubleArray>, rhs: DoubleArray): DoubleArray {
    val n = rhs.size
    val a = Array(n) { m[it].copyOf() }
    val b = rhs.copyOf()
    for (col in 0 until n) {
        var pivot = col
        for (r in col + 1 until n) {
            if (abs(a[r][col]) > abs(a[pivot][col])) pivot = r
        }
        // It throws IllegalArgumentException when even the largest remaining entry in the column
        // is at most 1e-18.
        require(abs(a[pivot][col]) > 1e-18) { "система вырождена" }
        if (pivot != col) {
            a[pivot] = a[col].also { a[col] = a[pivot] }
            b[pivot] = b[col].also { b[col] = b[pivot] }
        }
        for (r in col + 1 until n) {
            val factor = a[r][col] / a[col][col]
            for (c in col until n) a[r][c] -= factor * a[col][c]
            b[r] -= factor * b[col]
        }
    }
    val x = DoubleArray(n)
    for (r in n - 1 downTo 0) {
        var sum = b[r]
        for (c in r + 1 until n) sum -= a[r][c] * x[c]
        x[r] = sum / a[r][r]
    }
    return x
}
