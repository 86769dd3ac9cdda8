/*
 * Confirms question qid into the candidate's cluster through the repository's cluster store,
 * passing only the cluster's id.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.app
import com.quadabex.study.semantic.ClusterCandidate

internal class MemoryScreenConfirmCandidate(
    private val qid: String,
    private val candidate: ClusterCandidate
) : Function0<Unit> {

    override fun invoke() {
        app.repo.clusters.confirm(qid, candidate.cluster.id)
    }
}
