/*
 * Theme modes with stored keys and labels. of() maps null or unknown keys to SYSTEM.
 */
package com.quadabex.study.ui.theme

/** 外观主题：跟随系统 / 浅色 / 深色 */
enum class ThemeMode(val key: String, val label: String) {
    SYSTEM("system", "跟随系统"), LIGHT("light", "浅色"), DARK("dark", "深色");

    companion object {
        fun of(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
