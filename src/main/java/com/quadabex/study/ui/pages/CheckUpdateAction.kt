/*
 * Click callback that passes a fixed up-to-date message containing versionText to toastMsg; it
 * makes no network request.
 */
package com.quadabex.study.ui.pages

import android.content.Context

internal class CheckUpdateAction(private val context: Context, private val versionText: String) : () -> Unit {
    override fun invoke() = toastMsg(context, "当前已是最新版本 $versionText")
}
