/*
 * Shows an indefinite snackbar saying the conversation was archived, with an undo action and no
 * dismiss button; it suspends until closed and returns how it ended.
 */
package com.alvefen.mobile.conversations

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showArchivedSnackbar(
    snackbar: SnackbarHostState,
): SnackbarResult = snackbar.showSnackbar(
    message = "会话已归档",
    actionLabel = "撤销",
    withDismissAction = false,
    duration = SnackbarDuration.Indefinite,
)
