/*
 * Saves one question's note draft off the main thread; only a successful write closes the editor
 * and bumps the reload counter.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 保存备注：在 IO 线程写入草稿，成功后退出编辑态并刷新页面。
internal class NoteSaveAction(private val scope: CoroutineScope, private val noteDraft: MutableState<String>, private val repo: Repo, private val questionId: String, private val editingNote: MutableState<Boolean>, private val reloadKey: MutableIntState) : () -> Unit { override fun invoke() {
                                    // The draft is read before launching, so the text saved is the
                                    // one at click time even if typing continues.
                                    val text = noteDraft.value
                                    scope.launch {
                                        val changed = kotlinx.coroutines.withContext(Dispatchers.IO) {
                                            // A thrown exception yields false, so the editor stays
                                            // open with the draft kept.
                                            runCatching { repo.setNote(questionId, text) }.isSuccess
                                        }
                                        if (changed) {
                                            editingNote.value = false
                                            // Each success adds one, e.g. 3 becomes 4.
                                            reloadKey.intValue += 1
                                        }
                                    }
                                } }
