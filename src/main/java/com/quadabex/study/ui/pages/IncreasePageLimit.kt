/*
 * Raises the shared page limit by 50 per call, so 50 becomes 100 and then 150.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class IncreasePageLimit(private val pageLimit: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        pageLimit.intValue += 50
    }
}
