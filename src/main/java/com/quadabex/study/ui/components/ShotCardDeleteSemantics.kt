/*
 * Sets a fixed Chinese-language accessibility description for a shot card's delete control, usable
 * as a semantics lambda.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object ShotCardDeleteSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "删除这张已拍照片"
    }
}
