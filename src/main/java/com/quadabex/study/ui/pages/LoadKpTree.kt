/*
 * Delegates to buildKpTree, passing this repository and the selection.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal suspend fun Repo.loadKpTree(sel: String): List<KpTreeRowData> = buildKpTree(this, sel)
