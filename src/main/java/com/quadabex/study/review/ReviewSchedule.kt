/*
 * Maps a review intensity to a six-step interval table and moves a card's step and mastery after
 * each answer. next clamps the step to 0..5 and mastery to 0..4, then reads days for the new step.
 */
package com.quadabex.study.review

/** 按复习强度给出的间隔天数表,共 6 档。 */
object ReviewSchedule {
    private fun table(intensity: String): IntArray = when (intensity) {
        "compact" -> intArrayOf(1, 3, 7, 14, 30, 60)
        "loose" -> intArrayOf(3, 7, 14, 30, 60, 120)
        else -> intArrayOf(2, 5, 10, 21, 45, 90)
    }

    /** 指定档位的间隔天数(index 限制在 0..5)。 */
    fun days(intensity: String, index: Int): Int = table(intensity)[index.coerceIn(0, 5)]

    data class Next(val index: Int, val mastery: Int, val days: Int)

    /**
     * 根据作答结果推进或回退档位与掌握度(上限 4)。答错时掌握度降 1,dropTwo 时降 2。
     */
    fun next(intensity: String, index: Int, mastery: Int, correct: Boolean, dropTwo: Boolean = false): Next {
        val newIndex = if (correct) (index + 1).coerceAtMost(5) else (index - 1).coerceAtLeast(0)
        /**
         * A wrong answer with dropTwo from mastery 1 gives -1, clamped to 0.
         */
        val newMastery = if (correct) (mastery + 1).coerceAtMost(4) else (mastery - if (dropTwo) 2 else 1).coerceAtLeast(0)
        val baseDays = days(intensity, newIndex)
        // 答错时间隔天数上限为 3。
        val adjDays = if (!correct) baseDays.coerceAtMost(3) else baseDays
        return Next(newIndex, newMastery, adjDays)
    }
}
