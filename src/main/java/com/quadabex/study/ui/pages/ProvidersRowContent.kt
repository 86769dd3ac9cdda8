/*
 * Fills a lazy row with one ConfigCard per provider config and then one footer item. Each card is
 * marked selected when its id matches the selected provider. A tap goes to ProviderSelectOrEdit
 * and a long press goes to MenuTargetSelect.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.ProviderConfig

class ProvidersRowContent(
    private val providers: MutableState<List<ProviderConfig>>,
    private val selected: ProviderConfig?,
    private val nav: NavHostController,
    private val selectedId: MutableState<String?>,
    private val menuTarget: MutableState<ProviderConfig?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val list = providers.value
        lazyRow.items(
            list,
            key = { it.id }
        ) { p ->
            ConfigCard(
                title = p.displayName.ifBlank { providerVendor(p) },
                summary = providerSummary(p),
                selected = p.id == selected?.id,
                onClick = ProviderSelectOrEdit(p, selected, nav, selectedId),
                onLongPress = MenuTargetSelect(p, menuTarget),
            )
        }
        // The footer is added after the provider cards, so it is always the last item, even when
        // the list is empty.
        lazyRow.item {
            ProvidersFooterItem(nav)
        }
    }
}
