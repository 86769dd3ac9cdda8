/*
 * Counts one added question on the draft, leaving masterySum unchanged.
 */
package com.quadabex.study.data

object SaveQuestionAdd : (Repo.DailyDraft) -> Unit {
    override fun invoke(it: Repo.DailyDraft) {
        it.added += 1
        it.masterySum += 0
    }
}
