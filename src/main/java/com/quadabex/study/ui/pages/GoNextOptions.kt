package com.quadabex.study.ui.pages

import androidx.navigation.NavOptionsBuilder

/**
 * Navigation options that also remove the finished run from history.
 */
internal object GoNextOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // Drop the current practice run from the back stack as well.
        opts.popUpTo("practiceRun/{setId}", PopUpToInclusive)
    }

}
