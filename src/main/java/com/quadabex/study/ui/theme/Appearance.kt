/*
 * Holds the visual preferences and builds them from stored keys: of maps the theme key through
 * ThemeMode.of and the font size key through fontScaleOf, and passes reduceMotion through
 * unchanged.
 */
package com.quadabex.study.ui.theme

/**
 * 视觉偏好：主题 + 字号 + 减弱动画。
 */
data class Appearance(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val fontScale: Float = FONT_STANDARD,
    val reduceMotion: Boolean = false,
) {
    companion object {
        /** 字号 fontSize 到缩放倍数的映射。 */
        const val FONT_STANDARD = 1.0f
        const val FONT_LARGE = 1.15f

        fun fontScaleOf(key: String?): Float = when (key) {
            "large" -> FONT_LARGE
            else -> FONT_STANDARD  // standard 及未知值一律标准
        }

        /**
         * A null fontSize matches no branch in fontScaleOf, so it also yields FONT_STANDARD.
         */
        fun of(themeMode: String?, fontSize: String?, reduceMotion: Boolean): Appearance =
            Appearance(
                themeMode = ThemeMode.of(themeMode),
                fontScale = fontScaleOf(fontSize),
                reduceMotion = reduceMotion,
            )
    }
}
