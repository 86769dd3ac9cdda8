/*
 * Holds the shared dp constants for spacing, corner radii, elevation, touch and icon sizes,
 * dividers, page padding and the learning card. The spacing scale steps by 4 dp from s1 to s6,
 * then jumps to s8 at 32 dp, with no s7. Each capitalized property is a getter that returns its
 * lowercase counterpart. The JvmName annotations give those getters distinct JVM names, because
 * S1's default getter getS1 would otherwise clash with the one generated for s1.
 */
package com.quadabex.study.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距与尺寸刻度。
 */
@Suppress("MagicNumber", "detekt:MagicNumber")
object Dimens {

    // ── 间距刻度 ─────────────────────────────────────────
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 20.dp
    val s6 = 24.dp
    val s8 = 32.dp

    // 大写别名，同上面的刻度
    @get:JvmName("getS1Alias") val S1 get() = s1
    @get:JvmName("getS2Alias") val S2 get() = s2
    @get:JvmName("getS3Alias") val S3 get() = s3
    @get:JvmName("getS4Alias") val S4 get() = s4
    @get:JvmName("getS5Alias") val S5 get() = s5
    @get:JvmName("getS6Alias") val S6 get() = s6

    // ── 圆角 ────────────────────────────────────────────
    val radiusCard = 16.dp
    val radiusButton = 12.dp
    val radiusInput = 12.dp
    /**
     * This is far more than half of any normal chip height, and RoundedCornerShape clamps
     * oversized corners, so chip ends come out fully rounded.
     */
    val radiusChip = 999.dp

    // ── 阴影/海拔 ───────────────────────────────────────
    val elevationCard = 2.dp
    val elevationFab = 6.dp
    @get:JvmName("getElevationFabAlias") val ElevationFab get() = elevationFab

    // ── 触达 ────────────────────────────────────────────
    val minTouch = 48.dp
    @get:JvmName("getMinTouchAlias") val MinTouch get() = minTouch
    val iconSm = 18.dp
    @get:JvmName("getIconSmAlias") val IconSm get() = iconSm
    val iconMd = 24.dp
    val iconLg = 32.dp
    val buttonHeight = 48.dp

    // ── 线条 ────────────────────────────────────────────
    val dividerThickness = 1.dp

    // ── 版式 ────────────────────────────────────────────
    val pageHorizontal = 16.dp

    // ── 学习卡 ──────────────────────────────────────────
    val learningCardRadius = 20.dp
    val learningCardHeight = 172.dp
    val learningCardIcon = 22.dp
    val learningCardHighlight = 28.dp
    val learningCardShadowNear = 5.dp
    val learningCardShadowFar = 14.dp
    val learningCardShadowInset = 24.dp
}
