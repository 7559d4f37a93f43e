/*
 * Immutable per-question answer state that hands every selection rule to the shared AnswerDraft,
 * feeding it the question's multi-select flag, custom-answer flag, option labels and answer limit.
 * Each edit returns a new copy, so callers must keep the returned value.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.Option
import com.alvefen.mobile.Question
import com.alvefen.shared.AnswerDraft

data class QuestionAnswerDraft(
    private val answer: AnswerDraft = AnswerDraft(),
) {
    val options: List<String> get() = answer.options
    val custom: String get() = answer.custom

    fun select(question: Question, option: String): QuestionAnswerDraft = copy(answer = answer.select(question.multiSelect, option))
    fun editCustom(text: String): QuestionAnswerDraft = copy(answer = answer.edit(text))

    fun usesCustomAnswer(question: Question): Boolean =
        answer.usesCustom(question.multiSelect, question.allowsCustomAnswer)

    fun submitted(question: Question): List<String>? =
        answer.submit(question.multiSelect, question.allowsCustomAnswer, question.options.map(Option::label), question.answerLimit)
}
