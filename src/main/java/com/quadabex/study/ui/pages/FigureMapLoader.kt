/*
 * Fetches the question's "figure" image paths from the repository and builds an Int-keyed map from
 * them.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.figureMapOf

internal class FigureMapLoader(
    private val repo: Repo,
    private val qid: String,
) {
    suspend fun load(): Map<Int, String> =
        figureMapOf(repo.imagePaths(qid, "figure"))

}
