package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 退出备注编辑态。
internal class EditingNoteClose(private val editingNote: MutableState<Boolean>) : () -> Unit { override fun invoke() { editingNote.value = false } }
