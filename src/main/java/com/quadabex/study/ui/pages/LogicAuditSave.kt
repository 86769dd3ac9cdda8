/*
 * Action that saves the logic-audit switch under the settings key reviewLogicAudit, using the
 * value captured at construction.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal class LogicAuditSave(
    private val settings: SettingsStore,
    private val value: Boolean,
) : () -> Unit {
    override fun invoke() {
        settings.putBool("reviewLogicAudit", value)
    }
}
