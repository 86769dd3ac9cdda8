package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question

// 进入备注编辑：先把问题当前的备注填进草稿，再打开编辑态。
internal class NoteEditStart(private val question: Question, private val noteDraft: MutableState<String>, private val editingNote: MutableState<Boolean>) : () -> Unit { override fun invoke() { noteDraft.value = question.note; editingNote.value = true } }
