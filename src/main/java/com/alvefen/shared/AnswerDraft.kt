/*
 * Holds an answer in progress, made of picked options and free text, and turns it into the list of
 * values to submit.
 */
package com.alvefen.shared

data class AnswerDraft(
    val options: List<String> = emptyList(),
    val custom: String = "",
    val customChosen: Boolean = false,
) {
    /**
     * Single choice replaces the options and drops the custom choice, while multi choice toggles
     * the value in or out.
     */
    fun select(multi: Boolean, value: String) = if (!multi) copy(options = listOf(value), customChosen = false) else copy(options = if (value in options) options - value else options + value)
    fun edit(text: String) = copy(custom = text, customChosen = hasAnswer(text))
    fun usesCustom(multi: Boolean, allowsCustom: Boolean) = allowsCustom && hasAnswer(custom) && (multi || customChosen)

    fun submit(multi: Boolean, allowsCustom: Boolean, labels: List<String>, limit: Int): List<String>? {
        // Options that are no longer among labels are dropped.
        var values = options.filter(labels::contains)
        // Single choice sends the custom text alone; multi choice appends it unless an option
        // already equals it.
        if (usesCustom(multi, allowsCustom)) values = if (!multi) listOf(custom) else if (custom in values) values else values + custom
        // Null when nothing is left, or when any value is blank or longer than limit.
        return values.takeIf { it.isNotEmpty() && it.all { value -> hasAnswer(value) && value.length <= limit } }
    }

    /**
     * U+FEFF counts as blank too, so text made only of spaces and that mark is no answer.
     */
    private fun hasAnswer(value: String) = value.any { !it.isWhitespace() && it != '\uFEFF' }
}
