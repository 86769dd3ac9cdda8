package com.quadabex.study.ui.pages

import com.quadabex.study.data.ProviderConfig

private object ProviderIdSelector : (ProviderConfig) -> Any {
    /**
     * Keys a provider by its id, so duplicate ids would collide as keys.
     */
    override fun invoke(it: ProviderConfig): Any = it.id
}
