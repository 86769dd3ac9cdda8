/*
 * Writes the given flag under the reviewSemanticAudit key in settings. It writes no status text to
 * message.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.util.SettingsStore

internal class SetSemanticAuditAction(
    private val settings: SettingsStore,
    private val value: Boolean
) : () -> Unit {
    override fun invoke() {
        settings.putBool("reviewSemanticAudit", value)
    }
}
