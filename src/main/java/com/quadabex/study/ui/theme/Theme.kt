/*
 * Holds the app's fixed colors and its light and dark Material color schemes, and wraps screens in
 * them. QuadabexTheme resolves dark mode from appearance.themeMode, where SYSTEM defers to the
 * device setting. It then provides the reduce-motion flag and a rescaled Density before
 * MaterialTheme runs, so all content inside sees both values.
 */
package com.quadabex.study.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

val Primary = Color(0xFF3D5AFE)
val Amber = Color(0xFFFFB300)
val Success = Color(0xFF2E7D32)
val Warn = Color(0xFFEF6C00)
val Danger = Color(0xFFC62828)
val Mastered = Color(0xFF00897B)
val Mint = Color(0xFF4DB6AC)
val Lavender = Color(0xFF9575CD)
val SurfaceAlt = Color(0xFFEEEEEE)
val TextSecondary = Color(0xFF616161)
val TextTertiary = Color(0xFF9E9E9E)

/** 判对 / 判错的颜色，即 [Success] / [Danger]。 */
@get:JvmName("getSuccessAlias") val success = Success
/**
 * JvmName is needed because danger and Danger would both compile to a getter named getDanger and
 * clash on the JVM. The same applies to success and Success.
 */
@get:JvmName("getDangerAlias") val danger = Danger

private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    secondary = Amber,
    background = Color(0xFFFAFAFA),
    surface = Color.White,
    error = Danger,
)

/**
 * onPrimary is not set here, so the dark scheme keeps the library default for it.
 */
private val DarkColors = darkColorScheme(
    primary = Primary,
    secondary = Amber,
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
    error = Danger,
)

/** 减少动态效果开关，默认关闭 */
val LocalReduceMotion = staticCompositionLocalOf { false }

@Composable
fun QuadabexTheme(
    appearance: Appearance = Appearance(),
    content: @Composable () -> Unit,
) {
    val dark = when (appearance.themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // 字号缩放：在不改系统字号的前提下，放大本应用内所有 sp 字号
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalReduceMotion provides appearance.reduceMotion,
        LocalDensity provides Density(base.density, base.fontScale * appearance.fontScale),
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = quadabexTypography(),
            content = content,
        )
    }
}
