package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

@Composable private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, hint: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = Dimens.S1), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(label, fontSize = TextSizes.body); if (hint != null) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note) }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// Builds the subject's knowledge-point tree, attaching each point's aggregated totals (0 when none)
private fun buildKpTree(repo: Repo, subjectId: String): List<KpTreeRowData> {
    // A blank id returns no rows without asking the repo.
    if (subjectId.isBlank()) return emptyList()
    val flat = repo.kps(subjectId)
    // If one id has several aggregates, the last one wins.
    val agg = repo.kpAggregates(subjectId).associateBy { it.first.id }
    val byParent = flat.groupBy { it.parentId }
    // Roots are points with a null parentId. A point whose parentId names no listed point is never
    // reached, so it is left out of the tree, and so is any cycle of points.
    fun build(parent: Kp?): List<KpTreeRowData> = (byParent[parent?.id]
        ?: emptyList()).map { kp ->
        val (_, totalMs, dayCount) = agg[kp.id] ?: Triple(kp, 0, 0)
        KpTreeRowData(kp, totalMs, dayCount, build(kp))
    }
    return build(null)
}
