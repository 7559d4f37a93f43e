/*
 * Models one option a question offers: the label that is sent back as the answer and a
 * description shown under it.
 */
package com.alvefen.mobile

data class Option(
    val label: String,
    val description: String,
)
