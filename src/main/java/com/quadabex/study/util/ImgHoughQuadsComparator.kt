/*
 * Orders indices so those with more accumulator votes come first.
 */
package com.quadabex.study.util

/** 按 Hough 累加器得票从高到低比较下标。 */
internal class ImgHoughQuadsComparator(private val acc: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = acc[b].compareTo(acc[a])
}
