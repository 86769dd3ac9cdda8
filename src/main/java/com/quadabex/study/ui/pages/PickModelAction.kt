/*
 * Wraps one model choice for one slot as a no-argument callback. On invoke it hands the slot, the
 * model's id and the three model-id states plus the picker slot state to
 * P22ProviderEditScreenPickModel.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.ModelInfo

internal class PickModelAction(
    private val slot: String,
    private val model: ModelInfo,
    private val visionModelIdDelegate: MutableState<String>,
    private val textModelIdDelegate: MutableState<String>,
    private val modelIdDelegate: MutableState<String>,
    private val pickerSlotDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        P22ProviderEditScreenPickModel(
            visionModelIdDelegate,
            textModelIdDelegate,
            modelIdDelegate,
            pickerSlotDelegate,
            slot,
            model.id,
        )
    }
}
