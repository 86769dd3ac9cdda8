/*
 * Looks up the provider's key by its keyAlias, giving an empty string when none is stored.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.util.KeyStore

fun providerKeyOrEmpty(keys: KeyStore, config: ProviderConfig): String {
    return keys.get(config.keyAlias) ?: ""
}
