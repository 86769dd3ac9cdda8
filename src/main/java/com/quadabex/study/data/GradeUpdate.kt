/*
 * Mutates the passed draft in place, so applying it twice counts one review twice.
 */
package com.quadabex.study.data

/** 更新复习日报：reviewed +1，答对时 correct +1，newMastery 累加 */
class GradeUpdate(private val correct: Boolean, private val newMastery: Int) : (Repo.DailyDraft) -> Unit {
    override fun invoke(it: Repo.DailyDraft) {
        it.reviewed += 1; if (correct) it.correct += 1
        it.masterySum += newMastery
    }
}
