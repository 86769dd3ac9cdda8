/*
 * Navigation options that pop the back stack through the reviewRun/{sid} route and remove that
 * route too.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavOptionsBuilder

internal object ReviewRunNavigation : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("reviewRun/{sid}") { inclusive = true }
    }
}
