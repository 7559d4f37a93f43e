/*
 * Bundles the model sheet's flags, model list, current choice, current model and effort, the two
 * selection states and the dismiss and choice callbacks, and forwards them unchanged to
 * ModelSettingsSheetBody. Content is a ColumnScope extension, so it can only be called inside a
 * column layout.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ModelSettingsSheetContent(
    private val selectable: Boolean,
    private val waitingForReply: Boolean,
    private val models: List<Model>,
    private val choice: ModelChoice,
    private val currentModel: String,
    private val currentEffort: String,
    private val selectedModel: MutableState<String>,
    private val selectedEffort: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onChoice: (ModelChoice) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Arguments are passed by position, so their order here must match the body's
            // parameter order exactly.
            ModelSettingsSheetBody(
                selectable,
                waitingForReply,
                models,
                choice,
                currentModel,
                currentEffort,
                selectedModel,
                selectedEffort,
                onDismiss,
                onChoice,
            )
        }
    }
}
