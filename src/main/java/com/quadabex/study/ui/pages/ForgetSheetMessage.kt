/*
 * Removes one chat message from app memory and the repository on the IO dispatcher, then drops it
 * from the shown message list and the quote map.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun forgetSheetMessage(sheetMsg: com.quadabex.study.data.ChatMessage,repo: com.quadabex.study.data.Repo,messages: MutableState<List<com.quadabex.study.data.ChatMessage>>,quoteByMessage: MutableState<Map<String, String>>) {
                        withContext(Dispatchers.IO) {
                            app.memory.forgetMessage(sheetMsg.id)
                            repo.deleteMessage(sheetMsg.id)
                        }
                        // UI state changes only after both IO calls return; if either throws, the
                        // list and map stay unchanged.
                        messages.value = messages.value.filterNot { it.id == sheetMsg.id }
                        quoteByMessage.value = quoteByMessage.value - sheetMsg.id
}
