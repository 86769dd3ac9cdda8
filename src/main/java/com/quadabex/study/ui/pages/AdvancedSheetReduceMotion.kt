/*
 * Switch handler that writes checked to the settings store under the key "reduceMotion".
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal class AdvancedSheetReduceMotion(

    private val settings: SettingsStore,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        settings.putBool("reduceMotion", checked)

    }

}
