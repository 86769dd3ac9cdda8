package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.semantic.ClusterCandidate

// Label of the button that merges a question into the candidate cluster
@Composable
internal fun RowScope.MemoryScreenCandidateLabel(candidate: ClusterCandidate) {
    // The similarity is shown to three decimals, so 0.87654 becomes 0.877. The default locale sets
    // the decimal separator.
    Text(
        "\u5e76\u5165 ${candidate.cluster.count} \u9898\u7684\u7c07\uff08${
            String.format(
                "%.3f",
                candidate.similarity
            )
        }\uff09"
    )
}
