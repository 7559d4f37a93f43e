/*
 * Models one question and its options.
 */
package com.alvefen.mobile

data class Question(
    val id: String,
    val question: String,
    val options: List<Option>,
    val multiSelect: Boolean,
    val isOther: Boolean = false,
    val isSecret: Boolean = false,
    val answerLimit: Int = 2000
) {
    /**
     * True for isOther questions, or when there are no options to pick.
     */
    val allowsCustomAnswer: Boolean
        get() = isOther || options.isEmpty()
}
