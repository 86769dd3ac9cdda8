/*
 * Records one practice answer on a daily draft, also counting it if correct.
 */
package com.quadabex.study.data

class BumpPracticeStat(private val correct: Boolean) : (Repo.DailyDraft) -> Unit {
    override fun invoke(it: Repo.DailyDraft) {
        it.practice += 1
        if (correct) it.correct += 1
    }
}
