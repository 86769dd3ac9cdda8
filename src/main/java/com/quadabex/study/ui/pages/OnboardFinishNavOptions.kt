/*
 * Navigation options that pop the back stack up to and including launch.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavOptionsBuilder

private object OnboardFinishNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("launch") { inclusive = true }
    }
}
