/*
 * Action that clears the similar-question state, resets forceNew to false and navigates to the
 * detail route of the given duplicate question.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R

private class OpenDuplicateAction(
    private val nav: NavHostController,
    private val dup: Question,
    private val similarTo: MutableState<Question?>,
    private val forceNew: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // States are reset before leaving, since the inclusive popUpTo drops the entry route and
        // Back from detail will not return to it.
        similarTo.value = null
        forceNew.value = false
        // Replace the entry screen with the existing question's detail page.
        nav.navigate(R.detail(dup.id)) { popUpTo("entry?ids={ids}") { inclusive = true } }
    }
}
