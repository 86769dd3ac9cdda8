/*
 * Possible outcomes of recording an answer to a review question.
 */
package com.quadabex.study.review

enum class AttemptDecision { HINT, CORRECT, WRONG, ALREADY_COMPLETED }
