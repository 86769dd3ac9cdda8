/*
 * Calls the cluster confirm for qid with a null cluster id, the counterpart of confirming a
 * candidate cluster.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.app

internal class MemoryScreenUnlinkCandidate(
    private val qid: String
) : Function0<Unit> {

    override fun invoke() {
        app.repo.clusters.confirm(qid, null)
    }
}
