/*
 * A callable action that pushes the analysis route onto the given controller.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

private class OpenAnalysisAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("analysis")
    }
}
