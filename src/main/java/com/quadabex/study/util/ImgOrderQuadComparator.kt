/*
 * Sorts point indices by their atan2 angle around (cx, cy), ascending from −π to π. Points at
 * equal angles compare equal.
 */
package com.quadabex.study.util

import kotlin.math.atan2

/** 按各点相对中心 (cx, cy) 的极角从小到大比较下标，用于四角排序。 */
internal class ImgOrderQuadComparator(private val ys: DoubleArray, private val cy: Double, private val xs: DoubleArray, private val cx: Double) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val va = atan2(ys[a] - cy, xs[a] - cx)
        val vb = atan2(ys[b] - cy, xs[b] - cx)
        return va.compareTo(vb)
    }
}
