/*
 * Compose UI for the learning-content feature, all reading the shared app.learningContent state
 * flow. A status button or a settings row opens a details dialog about card preparation.
 * LearningWaitingContent is shown while exercise questions are prepared: it works out an exclusion
 * for the owner's topics, reserves cards for that owner, and shows up to four of them in a
 * two-by-two grid of flip cards. ExerciseReadyBar then appears with a start button, gives a haptic
 * signal once and pulses once to draw attention. The owner string keys the reservations and the
 * saved per-owner UI state.
 */
package com.quadabex.study.ui.components

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadabex.study.app
import com.quadabex.study.learning.ContentExclusion
import com.quadabex.study.learning.ContentKind
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.LocalReduceMotion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Static local with a null default; the details dialog adds its navigation buttons only when a
 * caller provides a non-null function.
 */
val LocalLearningNavigation: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }

@Composable
fun LearningContentStatusEntry(modifier: Modifier = Modifier, compact: Boolean = false) {
    val state by app.learningContent.state.collectAsState()
    var details by remember { mutableStateOf(false) }
    // Precedence is storage error, then an active card job, then a card error; otherwise the label
    // is empty and the icon stands alone.
    val label = when {
        state.storageError != null -> "内容待检查"
        // An active job whose label starts with the given prefix counts as preparing; any other
        // active label is reported the same way as an error.
        state.cardStatus.active -> if (state.cardStatus.label.startsWith("正在")) "准备小知识" else "内容待补充"
        state.cardStatus.error -> "内容待补充"
        else -> ""
    }
    if (compact) {
        IconButton(
            onClick = { details = true },
            modifier = modifier.testTag("learning-content-status"),
        ) {
            // Compact mode has no visible text, so ifBlank always gives the icon a content
            // description, falling back to the generic name when the label is empty.
            Icon(
                if (state.cardStatus.error) Icons.Default.Info else Icons.Default.AutoAwesome,
                label.ifBlank { "学习内容状态" },
                Modifier.size(Dimens.iconSm),
            )
        }
    } else {
        TextButton(
            onClick = { details = true },
            modifier = modifier.testTag("learning-content-status"),
        ) {
            // The Info icon marks a card error, otherwise the sparkle icon is used, matching the
            // compact variant.
            Icon(
                if (state.cardStatus.error) Icons.Default.Info else Icons.Default.AutoAwesome,
                label.ifEmpty { "学习内容状态" }.takeIf { label.isEmpty() },
                Modifier.size(Dimens.iconSm),
            )
            if (label.isNotEmpty()) {
                Spacer(Modifier.width(Dimens.s1))
                Text(label, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // The dialog stays in composition while details is true; its dismiss callback clears the flag.
    if (details) LearningContentDetails { details = false }
}

@Composable
fun LearningContentSettings(modifier: Modifier = Modifier) {
    var details by remember { mutableStateOf(false) }
    // Same dialog entry as the status button, but as a full-width row for a settings screen.
    TextButton(onClick = { details = true }, modifier = modifier.fillMaxWidth()) {}
    if (details) LearningContentDetails { details = false }
}

@Composable
private fun LearningContentDetails(onDismiss: () -> Unit) {
    // Collects the state on its own, so the dialog stays current while it is open.
    val state by app.learningContent.state.collectAsState()
    val navigate = LocalLearningNavigation.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {}
        },
        title = {},
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Dimens.s3),
            ) {
                Text(
                    "自动准备会使用已配置的 AI，并计入实际用量。",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Storage errors are shown first, in the error colour, above the per-kind blocks.
                state.storageError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = {}) {}
                }
                // One block per ContentKind entry; each reads the shared cardStatus, autoCards and
                // unreadCards, and only batchSize comes from the kind itself.
                ContentKind.entries.forEach { kind ->
                    val status = state.cardStatus
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("自动准备小知识", modifier = Modifier.weight(1f))
                        Switch(
                            checked = state.autoCards,
                            onCheckedChange = {},
                        )
                    }
                    Text(
                        "未读 ${state.unreadCards} 条 · 每批 ${kind.batchSize} 条",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("不足20条时自动补充", style = MaterialTheme.typography.bodySmall)
                    Text(status.model, style = MaterialTheme.typography.bodySmall)
                    // The status line appears only when the label has text; errors use the error
                    // colour, other labels the muted variant.
                    if (status.label.isNotBlank()) {
                        Text(
                            status.label,
                            color = if (status.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(
                            onClick = {},
                            enabled = !status.active,
                        ) {
                            Text(if (status.active) "准备中" else "立即准备")
                        }
                        // The extra button appears only while a job is active.
                        if (status.active) TextButton(onClick = {}) {}
                    }
                }
                // Both buttons depend on a navigation function provided through
                // LocalLearningNavigation.
                if (navigate != null) {
                    TextButton(onClick = {}) {}
                    TextButton(onClick = {}) {}
                }
            }
        },
    )
}

/**
 * The owner names who holds the card reservations; topicIds feed the exclusion, and null topicIds
 * turn card loading off for this view.
 */
@Composable
fun LearningWaitingContent(
    owner: String,
    ready: Boolean,
    modifier: Modifier = Modifier,
    topicIds: Set<String>? = emptySet(),
    status: String = "正在准备题目",
    error: String? = null,
    onRetry: (() -> Unit)? = null,
    onInteraction: () -> Unit = {},
) {
    val learningContent = app.learningContent
    val content by learningContent.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on owner and topicIds, so a new topic set resets the exclusion to null, and the slots
    // stay hidden until the effect below computes it again.
    val exclusion = remember(owner, topicIds) { mutableStateOf<ContentExclusion?>(null) }
    // Keyed only on owner, so an error message outlives a change of topics but not a change of
    // owner.
    val localError = remember(owner) { mutableStateOf<String?>(null) }
    // Builds the exclusion, reserves cards with it, and only then publishes it; the top-up effect
    // below is keyed on the exclusion, so it cannot run before this first reservation.
    LaunchedEffect(owner, topicIds) {
        // With null topicIds no exclusion is ever set, so the grid stays empty and the placeholder
        // text stays in its loading case.
        if (topicIds == null) return@LaunchedEffect
        try {
            val value = learningContent.exclusion(topicIds)
            learningContent.reserve(owner, value)
            exclusion.value = value
            localError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            localError.value = "小知识暂不可用"
        }
    }
    // Keep up to four cards reserved for this owner while content is visible and cards remain.
    LaunchedEffect(
        owner,
        content.remainingCards,
        content.quiet,
        exclusion.value,
    ) {
        // Does nothing until the first effect has produced an exclusion.
        val ownerExclusion = exclusion.value ?: return@LaunchedEffect
        // Example: the owner holds 2 slots and 5 cards remain, so it reserves again; the effect
        // runs again whenever remainingCards changes, until 4 slots are held, cards run out or the
        // view is quiet.
        if (!content.quiet && content.slots(owner).size < 4 && content.remainingCards > 0) {
            runCatching { learningContent.reserve(owner, ownerExclusion) }
        }
    }
    // Slots are hidden until an exclusion exists, even if the shared state already holds
    // reservations for this owner.
    val slots = if (exclusion.value != null) content.slots(owner) else emptyList()
    Column(
        modifier.fillMaxWidth().padding(horizontal = Dimens.s1),
        verticalArrangement = Arrangement.spacedBy(Dimens.s3),
    ) {
        // A polite live region lets accessibility services announce the status change from
        // preparing to ready or failed.
        Row(
            Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon precedence is ready, then spinner while there is no error, then the error icon.
            if (ready) Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
            else if (error == null) CircularProgressIndicator(Modifier.size(Dimens.iconMd), strokeWidth = 2.dp)
            else Icon(Icons.Default.Info, null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(Dimens.s3))
            Column(Modifier.weight(1f)) {
                Text(
                    if (ready) "题目已就绪" else if (error != null) "题目准备未完成" else "正在生成题目",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The subtitle shows the ready text, else the error, else the caller's status
                // text.
                Text(
                    if (ready) "随时可以开始答题" else error ?: status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Retry is offered only when the caller passes both an error and a handler.
        if (error != null && onRetry != null) {
            TextButton(onClick = onRetry) { Text("重试") }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "等候小知识",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // quiet comes from the shared learningContent state rather than local state, and the
            // top-up effect stops reserving while it is set.
            TextButton(
                onClick = { learningContent.setQuiet(!content.quiet) },
            ) {
                Text(if (content.quiet) "展开" else "收起")
            }
        }
        if (!content.quiet && slots.isNotEmpty()) {
            // Fixed two-by-two grid; index = row * 2 + column, so row 1, column 0 is slot 2.
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.s4)) {
                (0 until 2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.s4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        (0 until 2).forEach { column ->
                            val index = row * 2 + column
                            // Slots are matched by their index field rather than list position, so
                            // a missing index leaves an empty cell and the other cards keep their
                            // places.
                            val slot = slots.find { it.index == index }
                            Box(
                                Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                if (slot != null) {
                                    // Keying on owner and index gives each cell its own
                                    // composition identity, so a card's local state does not carry
                                    // over to another owner or position.
                                    key(owner, index) {
                                        val ownerExclusion = exclusion.value
                                        val cards = content.pool.cards
                                        // True when at least one pool card passes this owner's
                                        // exclusion; with no exclusion it is false.
                                        val canRefresh = cards.any { ownerExclusion?.allows(it) == true }
                                        KnowledgeFlipCard(
                                            slot = slot,
                                            onTurn = {
                                                exclusion.value?.let {
                                                    runCatching {
                                                        if (slot.answerShown) {
                                                            learningContent.next(owner, index, it)
                                                        } else {
                                                            learningContent.reveal(owner, index)
                                                        }
                                                        onInteraction()
                                                    }.onFailure {
                                                        localError.value = "小知识保存失败，请稍后重试"
                                                    }
                                                    // Returns the slot as it now is in the latest state
                                                    // value, falling back to the captured slot if it is
                                                    // gone or the exclusion is null.
                                                    learningContent.state.value.slots(owner).find { it.index == index } ?: slot
                                                } ?: slot
                                            },
                                            onReport = {
                                                scope.launch {
                                                    runCatching {
                                                        learningContent.refresh(slot, ownerExclusion ?: ContentExclusion())
                                                    }.onFailure {
                                                        localError.value = "小知识保存失败，请稍后重试"
                                                    }
                                                }
                                            },
                                            canAdvance = canRefresh,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (!content.quiet) {
            Text(
                localError.value ?: when {
                    exclusion.value == null -> "正在读取小知识"
                    // Cards remain but none can be shown to this owner, which the text puts down
                    // to the current topics.
                    content.remainingCards > 0 -> "其余知识卡涉及当前考点，稍后再看"
                    content.cardStatus.active -> "小知识正在准备中"
                    else -> "暂时没有其他易错知识卡"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // With slots on screen the error goes below the grid; without them it is already the
        // placeholder text above.
        if (slots.isNotEmpty()) {
            localError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun ExerciseReadyBar(
    owner: String,
    ready: Boolean,
    interactions: Int,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = LocalReduceMotion.current
    val haptic = LocalHapticFeedback.current
    // These flags are saveable and keyed on owner, so the haptic signal and the nudge happen at
    // most once per owner, even across recreation.
    var announced by rememberSaveable(owner) { mutableStateOf(false) }
    var nudged by rememberSaveable(owner) { mutableStateOf(false) }
    // The ready time and interaction baseline are only remembered, so after recreation they start
    // again from the next change of ready.
    val readyAt = remember(owner) { mutableStateOf(0L) }
    val readyInteractions = remember(owner) { mutableIntStateOf(0) }
    // Not keyed on owner; a new owner keeps whatever scale is current.
    val scale = remember { Animatable(1f) }

    // Each time ready becomes true, records the time and the interaction count the nudge measures
    // from; the haptic signal fires only the first time.
    LaunchedEffect(owner, ready) {
        if (!ready) return@LaunchedEffect
        readyAt.value = SystemClock.elapsedRealtime()
        readyInteractions.value = interactions
        if (!announced) {
            announced = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    // One-time nudge: after two more interactions, pulse the bar once 15 s after it became ready.
    LaunchedEffect(owner, ready, interactions) {
        // A pulse cut short by a new interaction is settled back to normal size.
        if (nudged && scale.value != 1f) scale.animateTo(1f, tween(250))
        // Example: ready at t = 0 with 3 interactions; the 5th interaction at t = 4 s gives a wait
        // of 11 s. A new interaction count restarts the effect, cancels the delay and computes
        // what is left of the wait.
        if (!ready || nudged || interactions - readyInteractions.value < 2) return@LaunchedEffect
        val wait = 15_000L - (SystemClock.elapsedRealtime() - readyAt.value)
        // Past the 15 s mark the wait is negative and is clamped to 0, so the pulse starts at
        // once.
        delay(wait.coerceAtLeast(0))
        // Set before the animation, so with reduced motion the nudge still counts as done even
        // though nothing moves.
        nudged = true
        if (!reduceMotion) {
            scale.animateTo(1.025f, tween(200))
            scale.animateTo(1f, tween(250))
        }
    }

    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(horizontal = Dimens.s5, vertical = Dimens.s2),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bar's content shows only when ready; the Box keeps a minimum height of 76 dp so
            // the layout does not jump.
            AnimatedVisibility(
                ready,
                enter = fadeIn(tween(200)) + slideInVertically(tween(if (reduceMotion) 0 else 200)) { it / 4 },
                exit = fadeOut(tween(100)),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "题目已准备好",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Button(
                        onClick = onStart,
                        modifier = Modifier
                            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                            .semantics { contentDescription = "题目已准备好:开始答题" },
                    ) {
                        Spacer(Modifier.width(Dimens.s2))
                        Text("开始答题")
                    }
                }
            }
        }
    }
}
