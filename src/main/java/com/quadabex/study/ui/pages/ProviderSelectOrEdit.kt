/*
 * Click callback for a provider card that compares the tapped provider with the current selection
 * by id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.ProviderConfig

// 点已选中的供应商进编辑页，否则只切换选中项
internal class ProviderSelectOrEdit(
    private val p: ProviderConfig,
    private val selected: ProviderConfig?,
    private val nav: NavHostController,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no selection, the compared id is null; tapping A while B is selected just selects
        // A, and tapping A again opens A's edit route.
        if (p.id == selected?.id) {
            nav.navigate(com.quadabex.study.nav.R.providerEdit(p.id))
        } else {
            selectedIdState.value = p.id
        }
    }
}
