/*
 * A no-argument function object that reads the answer rows for one fixed question id from repo on
 * every invoke, with nothing cached.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Repo

internal class AnswerListLoader(private val repo: Repo, private val questionId: String) : Function0<List<AnswerRow>> {
    override fun invoke(): List<AnswerRow> {
        return this@AnswerListLoader.repo.answers(this@AnswerListLoader.questionId)
    }

}
