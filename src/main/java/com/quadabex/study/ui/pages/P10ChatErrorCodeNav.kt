/*
 * A click handler that reads the error code when clicked and navigates to the error-code route,
 * passing an empty string when no code is set.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.nav.R

/** 打开失败码说明页 */
internal class P10ChatErrorCodeNav(
    private val nav: NavHostController,
    private val errorCode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val ec = errorCode.value ?: ""
        nav.navigate(R.errorCodes(ec))
    }
}
