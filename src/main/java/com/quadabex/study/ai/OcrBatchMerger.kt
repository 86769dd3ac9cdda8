/*
 * Merges per-page OCR question lists into one ordered list of question drafts, joining pieces of a
 * question that run across pages. merge sorts pages by index and walks their questions in order.
 * Only a page's first question is weighed against the last draft, and only if that draft comes
 * from an earlier page. Joins go through append, which renumbers figures, stitches stems with
 * combineBoundaryText and merges the other fields. Doubtful joins stay split and are reported as
 * BoundaryCandidate pairs of draft ids.
 */
package com.quadabex.study.ai

import org.json.JSONArray

object OcrBatchMerger {
    /**
     * Characters ignored when matching the end of one stem to the start of the next, so that
     * spacing and full-width versus ASCII punctuation don't prevent an overlap match.
     */
    private val BOUNDARY_PUNCTUATION = setOf('，', ',', '。', '.', '；', ';', '：', ':', '、', '「', '」', '（', '）', '(', ')')

    fun merge(pages: List<OcrPageResult>): OcrBatchResult {
        // The page-gap check and the lookup of the previous page both rely on ascending pageIndex,
        // whatever order the pages arrive in.
        val ordered = pages.sortedBy { it.pageIndex }
        val drafts = mutableListOf<OcrQuestionDraft>()
        val boundaries = mutableListOf<BoundaryCandidate>()

        ordered.forEach { page ->
            page.questions.forEachIndexed { index, source ->
                val candidate = source.toDraft(page.pageIndex, index)
                val previous = drafts.lastOrNull()
                // Once a page has contributed a draft, including by merging into the previous one,
                // that draft's last page is this page, so the page's later questions are added
                // directly.
                if (previous == null || previous.sourcePageIndexes.last() == page.pageIndex) {
                    drafts += candidate
                    return@forEachIndexed
                }

                val previousPage = ordered.firstOrNull { it.pageIndex == previous.sourcePageIndexes.last() }
                val previousQuestion = previousPage?.questions?.lastOrNull()
                // Blank numbers never count as equal, so unnumbered pieces need continuation
                // signals to be joined.
                val sameNumber = previous.number.isNotBlank() && previous.number == candidate.number
                val numberClearlyDiffers = previous.number.isNotBlank() &&
                    candidate.number.isNotBlank() &&
                    previous.number != candidate.number
                // Both sides must agree on continuation; a one-sided signal only produces a
                // confirmation candidate further down.
                val explicitContinuation = previousQuestion?.boundaryAfter == OcrBoundary.CONTINUES_NEXT &&
                    source.boundaryBefore == OcrBoundary.CONTINUES_PREVIOUS
                val pageSkipped = page.pageIndex != previous.sourcePageIndexes.last() + 1

                // Branch order matters: a differing number beats everything, and a page gap beats
                // same number or explicit continuation, so no automatic join spans a page without
                // questions.
                when {
                    numberClearlyDiffers -> {
                        // A clear new question number always starts a new draft, even with continuation signals.
                        drafts += candidate
                    }
                    pageSkipped -> {
                        drafts += candidate
                        boundaries += BoundaryCandidate(
                            leftDraftId = previous.id,
                            rightDraftId = candidate.id,
                            reason = "第 ${previous.sourcePageIndexes.last() + 1} 页没有识别结果，跨页边界不确定，请确认是否合并"
                        )
                    }
                    sameNumber || explicitContinuation -> {
                        // The merged draft replaces the last entry and keeps the previous draft's
                        // id, so candidates that already reference that id still point to it.
                        drafts[drafts.lastIndex] = append(previous, candidate)
                    }
                    // sameNumber is always false here, so only a one-sided continuation or an
                    // UNCERTAIN signal leads to confirmation.
                    needsConfirmation(
                        previousBoundary = previousQuestion?.boundaryAfter,
                        nextBoundary = source.boundaryBefore,
                        sameNumber = sameNumber
                    ) -> {
                        drafts += candidate
                        boundaries += BoundaryCandidate(
                            leftDraftId = previous.id,
                            rightDraftId = candidate.id,
                            reason = "相邻页题号或续接信号提示可能属于同一道题，请确认边界"
                        )
                    }
                    else -> drafts += candidate
                }
            }
        }
        return OcrBatchResult(drafts, boundaries)
    }

    private fun needsConfirmation(
        previousBoundary: OcrBoundary?,
        nextBoundary: OcrBoundary?,
        sameNumber: Boolean
    ): Boolean = sameNumber ||
        previousBoundary in setOf(OcrBoundary.CONTINUES_NEXT, OcrBoundary.UNCERTAIN) ||
        nextBoundary in setOf(OcrBoundary.CONTINUES_PREVIOUS, OcrBoundary.UNCERTAIN)

    /**
     * Ids combine the page index and the question's position on that page, e.g. page 2's first
     * question becomes p2q0; figures are restamped with this page.
     */
    private fun OcrPageQuestion.toDraft(pageIndex: Int, questionIndex: Int) = OcrQuestionDraft(
        id = "p${pageIndex}q${questionIndex}",
        number = number.trim(),
        stem = stem.trim(),
        optionsJson = optionsJson,
        figures = figures.map { it.copy(pageIndex = pageIndex) },
        sourcePageIndexes = listOf(pageIndex),
        confidence = confidence,
        subjectGuess = subjectGuess,
        kpGuess = kpGuess,
        diagramsJson = diagramsJson
    )

    private fun append(current: OcrQuestionDraft, next: OcrQuestionDraft): OcrQuestionDraft {
        // The continuation's figure anchors follow its figures' new numbers after the first part's.
        val renumber = next.figures.mapIndexed { index, figure -> figure.index to current.figures.size + index + 1 }.toMap()
        val combinedStem = combineBoundaryText(current.stem, OcrFigureAnchors.renumber(next.stem, renumber))

        // Preserve the first parsed option set unless it is empty, in which case take the continuation.
        val optionsJson = mergeOptions(current.optionsJson, next.optionsJson)
        val mergedDiagrams = combineDiagrams(current.diagramsJson, next.diagramsJson)
        // Figures are renumbered from 1, current's first, which is the numbering the renumber map
        // assumes.
        val mergedFigures = (current.figures + next.figures).mapIndexed { index, figure ->
            figure.copy(index = index + 1)
        }
        val source = (current.sourcePageIndexes + next.sourcePageIndexes).distinct().sorted()
        // The weaker confidence wins: any low gives low, else any medium gives medium; every other
        // value, unknown strings included, gives high.
        val confidence = when {
            current.confidence == "low" || next.confidence == "low" -> "low"
            current.confidence == "medium" || next.confidence == "medium" -> "medium"
            else -> "high"
        }

        // Copying current keeps its id and number.
        return current.copy(
            stem = combinedStem,
            optionsJson = optionsJson,
            diagramsJson = mergedDiagrams,
            figures = mergedFigures,
            sourcePageIndexes = source,
            confidence = confidence,
            subjectGuess = current.subjectGuess.ifBlank { next.subjectGuess },
            kpGuess = (current.kpGuess + next.kpGuess).distinct()
        )
    }

    /**
     * Blank and "[]" count as empty; when both are empty, right is returned unchanged.
     */
    private fun mergeOptions(left: String, right: String): String = when {
        left.isBlank() || left == "[]" -> right
        right.isBlank() || right == "[]" -> left
        else -> left
    }

    /**
     * Concatenates two JSON arrays, left items first; if only one side is non-empty its string is
     * returned unparsed, and if both are empty the result is "[]".
     */
    fun combineDiagrams(left: String, right: String): String {
        val leftArray = left.takeIf { it.isNotBlank() && it != "[]" }
        val rightArray = right.takeIf { it.isNotBlank() && it != "[]" }
        if (leftArray == null) return rightArray ?: "[]"
        if (rightArray == null) return leftArray
        val merged = JSONArray()
        listOf(leftArray, rightArray).forEach { value ->
            val array = runCatching { JSONArray(value) }.getOrNull() ?: return@forEach
            repeat(array.length()) { index -> merged.put(array.get(index)) }
        }
        return merged.toString()
    }

    /**
     * Finds the longest suffix of left that equals a prefix of right after normalizing both,
     * ignoring matches under 3 normalized characters, and returns how many raw characters of right
     * that prefix covers.
     */
    private fun boundaryOverlap(left: String, right: String): Int {
        val leftNormalized = normalizeBoundary(left)
        val rightNormalized = normalizeBoundary(right)
        val maxLength = minOf(leftNormalized.length, rightNormalized.length)
        for (length in maxLength downTo 3) {
            if (leftNormalized.takeLast(length) == rightNormalized.take(length)) {
                // E.g. left "x = 12 +" and right "12 + 5" normalize to "x=12+" and "12+5"; length
                // 4 fails, length 3 matches "12+", and the raw prefix "12 +" gives 4.
                return rawPrefixLength(right, length)
            }
        }
        return 0
    }

    /**
     * Returns the raw index just past the n-th character that survives normalization, so skipped
     * characters inside the prefix are consumed but those after it remain; returns 0 if there are
     * fewer.
     */
    private fun rawPrefixLength(value: String, normalizedLength: Int): Int {
        var remaining = normalizedLength
        value.forEachIndexed { index, character ->
            if (!character.isWhitespace() && character !in BOUNDARY_PUNCTUATION) {
                remaining -= 1
                if (remaining == 0) return index + 1
            }
        }
        return 0
    }

    private fun normalizeBoundary(value: String): String = buildString {
        value.forEach { character ->
            if (!character.isWhitespace() && character !in BOUNDARY_PUNCTUATION) append(character)
        }
    }

    /**
     * With no overlap, a newline separates the pieces unless one already sits at the join; the
     * result is trimmed at both ends.
     */
    fun combineBoundaryText(left: String, right: String): String {
        val overlap = boundaryOverlap(left, right)
        val rightText = if (overlap > 0) right.drop(overlap) else right
        val separator = when {
            // The rest of right continues left's last characters directly, so no separator is
            // added.
            overlap > 0 -> ""
            left.endsWith('\n') || rightText.startsWith('\n') -> ""
            else -> "\n"
        }
        return (left + separator + rightText).trim()
    }
}
