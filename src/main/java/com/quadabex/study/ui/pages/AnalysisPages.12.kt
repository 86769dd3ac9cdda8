package com.quadabex.study.ui.pages

import com.quadabex.study.data.DailyStatRow
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Question
import com.quadabex.study.data.Snapshot
import com.quadabex.study.data.Subject
import kotlin.Pair

// Small readers and writers for the state of the stats, knowledge-point map and export screens.
private inline fun statsIntValue(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
/**
 * Writing here invalidates every composition scope that has read this state, so the screen
 * recomposes after each call.
 */
private inline fun setStatsIntValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
/**
 * Goes through intValue, not value, so the Int is read and written without boxing.
 */
internal inline fun statsIndexValue(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
internal inline fun setStatsIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
/**
 * The read is recorded against whatever composition or derived-state scope is running when this is
 * called, so that caller is invalidated when the Snapshot is replaced.
 */
private inline fun statsSnapshotValue(state: androidx.compose.runtime.MutableState<Snapshot>): Snapshot = state.value
internal inline fun setStatsSnapshotValue(state: androidx.compose.runtime.MutableState<Snapshot>, value: Snapshot) { state.value = value }
internal inline fun statsDailyRowsValue(state: androidx.compose.runtime.MutableState<List<DailyStatRow>>): List<DailyStatRow> = state.value
/**
 * Readers are notified only when a new list is assigned here; changing the contents of a list
 * already held in the state notifies no one.
 */
internal inline fun setStatsDailyRowsValue(state: androidx.compose.runtime.MutableState<List<DailyStatRow>>, value: List<DailyStatRow>) { state.value = value }
internal inline fun statsPairsValueA(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> = state.value
internal inline fun setStatsPairsValueA(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>, value: List<Pair<String, Int>>) { state.value = value }
internal inline fun statsPairsValueB(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> = state.value
internal inline fun setStatsPairsValueB(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>, value: List<Pair<String, Int>>) { state.value = value }
/**
 * The set is replaced as a whole on change, so readers see either the old set or the new one,
 * never a partly edited set.
 */
internal inline fun statsKeySetValue(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value
internal inline fun setStatsKeySetValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
/**
 * The same whole-value rule holds for this map: assign a new Map through the setter instead of
 * editing the held one.
 */
internal inline fun statsTotalsValue(state: androidx.compose.runtime.MutableState<Map<String, Long>>): Map<String, Long> = state.value
internal inline fun setStatsTotalsValue(state: androidx.compose.runtime.MutableState<Map<String, Long>>, value: Map<String, Long>) { state.value = value }
private inline fun statsFlagValue(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private inline fun setStatsFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private inline fun statsTextValue(state: androidx.compose.runtime.MutableState<String>): String = state.value
private inline fun setStatsTextValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }



internal inline fun setKpIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private inline fun setKpSubjectsValue(state: androidx.compose.runtime.MutableState<List<Subject>>, value: List<Subject>) { state.value = value }
internal inline fun setKpTextValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private inline fun setKpTreeRowsValue(state: androidx.compose.runtime.MutableState<List<KpTreeRowData>>, value: List<KpTreeRowData>) { state.value = value }
internal inline fun setKpSelectedKeysValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
private inline fun setKpQueryValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal inline fun setExportIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
/**
 * Assigning an equal list still goes through the state's equality check; it is not guaranteed to
 * skip recomposition.
 */
internal inline fun setExportQuestionsValue(state: androidx.compose.runtime.MutableState<List<Question>>, value: List<Question>) { state.value = value }
internal inline fun setExportJobsValue(state: androidx.compose.runtime.MutableState<List<ExportJob>>, value: List<ExportJob>) { state.value = value }
internal inline fun setExportKeysValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal inline fun setExportCountValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun setExportPageValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun setExportSizeValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private inline fun setExportNameValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private inline fun setExportPathValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal inline fun setExportFormatValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
