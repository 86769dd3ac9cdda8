/*
 * A shared semantics block that leaves its receiver untouched and sets no properties at all.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object KnowledgeCardFaceClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) = Unit
}
