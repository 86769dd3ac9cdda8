/*
 * Defines the preset achievements: nine string id constants, each used by exactly one entry of
 * ALL, which attaches a title and a hint text to it.
 */
package com.quadabex.study.data

/** 预设成就定义 */
object Achievements {
    /**
     * Each constant serves as the id of one AchievementDef, so changing a value changes that
     * entry's id.
     */
    const val FIRST_QUESTION = "first_question"
    const val QUESTION_10 = "question_10"
    const val QUESTION_50 = "question_50"
    const val QUESTION_100 = "question_100"
    const val STREAK_3 = "streak_3"
    const val STREAK_7 = "streak_7"
    const val STREAK_30 = "streak_30"
    const val MASTERED_10 = "mastered_10"
    const val FIRST_PRACTICE = "first_practice"

    /**
     * listOf keeps the written order, so anything iterating ALL sees achievements in this
     * sequence.
     */
    val ALL = listOf(
        AchievementDef(FIRST_QUESTION, "第一次录题", "录下第一道错题"),
        AchievementDef(QUESTION_10, "录满 10 道", "错题本攒到 10 道"),
        AchievementDef(QUESTION_50, "录满 50 道", "错题本攒到 50 道"),
        AchievementDef(QUESTION_100, "录满 100 道", "错题本攒到 100 道"),
        AchievementDef(STREAK_3, "连续 3 天", "连续 3 天有复习"),
        AchievementDef(STREAK_7, "连续 7 天", "连续 7 天有复习"),
        AchievementDef(STREAK_30, "连续 30 天", "连续 30 天有复习"),
        AchievementDef(MASTERED_10, "掌握 10 题", "10 道题达到已掌握"),
        AchievementDef(FIRST_PRACTICE, "完成第一个练习", "完成第一组练习"),
    )
}
