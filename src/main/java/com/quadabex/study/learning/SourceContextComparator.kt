package com.quadabex.study.learning

import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import kotlin.math.max

// Orders knowledge points by descending weight of recent mistakes that touch them
private class SourceContextComparator(
    private val recent: List<Question>,
    private val sourceTopics: Map<String, Set<String>>
) : Comparator<Kp> {
    override fun compare(o1: Kp, o2: Kp): Int {
        // The weights are swapped so that heavier points sort first: if o1 weighs 5 and o2 weighs
        // 2, 2.compareTo(5) is negative. Each question linked to the point adds its wrongCount,
        // with a minimum of 1.
        val first = recent.sumOf { question ->
            if (o2.id in sourceTopics[question.id].orEmpty()) max(question.wrongCount, 1) else 0
        }
        val second = recent.sumOf { question ->
            if (o1.id in sourceTopics[question.id].orEmpty()) max(question.wrongCount, 1) else 0
        }
        return first.compareTo(second)
    }
}
