/*
 * Runs the repository's provider JSON import, catching any thrown exception into a Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

fun importProviderJsonResult(repo: Repo, text: String): Result<Pair<Int, Int>> = runCatching {
    repo.importProviderJson(text)
}
