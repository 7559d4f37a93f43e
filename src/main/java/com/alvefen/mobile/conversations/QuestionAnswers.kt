/*
 * Collects every question's submitted answers keyed by question id, leaving early through a
 * non-local return out of the associate lambda.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.Approval

// Returns null as soon as any question has no submittable answer.
fun Approval.submittedAnswers(drafts: Map<String, QuestionAnswerDraft>): Map<String, List<String>>? =
    questions.associate { question ->
        val answers = drafts[question.id]?.submitted(question) ?: return null
        question.id to answers
    }
