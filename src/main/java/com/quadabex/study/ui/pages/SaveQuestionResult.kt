/*
 * Turns the current capture session's images into repo image records, then saves the question with
 * the form's current state values. Each captured original yields zero to four records. Complete
 * layers are stored variant by variant, and anything else falls back to the original file plus an
 * optional fresh thumbnail. Any exception from image handling or the save is returned as a failed
 * Result instead of being thrown.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File

/**
 * The subject supplies only the id. All other fields come from the passed states, which are read
 * after the image list is built.
 */
internal suspend fun saveQuestionResult(
    repo: Repo,
    subject: Subject,
    ctx: Context,
    stemState: MutableState<String>,
    kpsState: MutableState<Set<String>>,
    causesState: MutableState<Set<String>>,
    sourceTypeState: MutableState<String>,
    difficultyState: androidx.compose.runtime.MutableIntState,
    myAnswerState: MutableState<String>,
    correctAnswerState: MutableState<String>,
    noteState: MutableState<String>,
): Result<Question> = runCatching {
    // 有完整变体的图按 original/rectified/enhanced/thumb 落库（路径 + 尺寸/大小 + 质量指标）；
    // 否则退回原图，并在能生成时附上即时缩略图。
    val images = CaptureSession.images.flatMap { original ->
        val layer = CaptureSession.layers[original]
        // A missing or incomplete layer takes the fallback branch, even if some of its variant
        // paths are set.
        if (layer != null && layer.isComplete) {
            // This is an empty string when the original has no edit entry or no quality JSON.
            val qm = CaptureSession.edits[original]?.qualityJson.orEmpty()
            // Variants with an empty path are filtered out, so a complete layer can still give
            // fewer than four records.
            listOf(
                "original" to layer.original,
                "rectified" to layer.rectified,
                "enhanced" to layer.enhanced,
                "thumb" to layer.thumb,
            ).filter { (_, path) -> path.isNotEmpty() }
                .map { (kind, path) ->
                    val (w, h, size) = Img.fileMeta(path)
                    Repo.SavedImage(
                        kind,
                        path,
                        w,
                        h,
                        size,
                        // quality 只记在原图上
                        if (kind == "original") qm else "",
                    )
                }
        } else {
            val orig = original
            // If the original file no longer exists, this capture adds no images.
            if (java.io.File(orig).exists()) {
                // Every save writes a new uniquely named thumbnail under filesDir/images/tmp. When
                // makeThumb returns null, only the original is kept.
                val thumb = Img.makeThumb(orig, java.io.File(ctx.filesDir, "images/tmp/thumb_${uuid()}.jpg"))
                listOfNotNull(
                    Repo.SavedImage("original", orig),
                    thumb?.let { Repo.SavedImage("thumb", it.absolutePath) },
                )
            } else emptyList()
        }
    }
    // A difficulty of zero or less is stored as null, for example 0 becomes null and 3 stays 3.
    // Tags are always empty and needsReview is always false.
    repo.saveQuestion(
        stem = stemState.value,
        subjectId = subject.id,
        kpNames = kpsState.value.toList(),
        tagNames = emptyList(),
        causeNames = causesState.value.toList(),
        sourceType = sourceTypeState.value,
        difficultyStars = difficultyState.intValue.takeIf { it > 0 },
        myAnswer = myAnswerState.value,
        correctAnswer = correctAnswerState.value,
        note = noteState.value,
        images = images,
        needsReview = false,
    )
}
