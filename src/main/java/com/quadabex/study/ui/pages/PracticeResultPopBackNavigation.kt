/*
 * Works as a no-argument callback that pops the top destination off the held controller's back
 * stack.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

internal class PracticeResultPopBackNavigation constructor(
    private val nav: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        // The Boolean result is thrown away, so an empty stack is ignored silently.
        nav.popBackStack()
        return
    }
}
