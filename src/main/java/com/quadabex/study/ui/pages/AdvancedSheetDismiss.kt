/*
 * Zero-argument handler that simply forwards each invocation to onDismiss.
 */
package com.quadabex.study.ui.pages

internal class AdvancedSheetDismiss(

    private val onDismiss: () -> Unit,

) : () -> Unit {

    override fun invoke() = onDismiss()

}
