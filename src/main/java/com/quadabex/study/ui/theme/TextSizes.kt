/*
 * Holds the sp text sizes for titles, sections, body, notes, stats and the learning card. Its
 * capitalized aliases return the same values, and JvmName keeps their getters from clashing with
 * the lowercase ones.
 */
package com.quadabex.study.ui.theme

import androidx.compose.ui.unit.sp

/**
 * 字号刻度。
 */
@Suppress("MagicNumber", "detekt:MagicNumber")  // 字号刻度表：这里本就是装数值的地方
object TextSizes {
    val pageTitle = 22.sp
    val section = 17.sp
    val body = 16.sp
    val aux = 14.sp
    val note = 12.sp
    val statNumber = 28.sp
    val learningCard = 15.sp
    val learningCardLine = 22.sp

    // 大写别名，同上面的刻度
    @get:JvmName("getSectionAlias") val Section get() = section
    @get:JvmName("getBodyAlias") val Body get() = body
    @get:JvmName("getAuxAlias") val Aux get() = aux
    @get:JvmName("getNoteAlias") val Note get() = note
}
