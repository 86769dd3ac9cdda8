/*
 * Pairs an achievement id with its display title and unlock hint.
 */
package com.quadabex.study.data

data class AchievementDef(val id: String, val title: String, val hint: String)
