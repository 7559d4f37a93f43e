/*
 * Builds the column content for adding a project, as a lambda the caller places in a settings
 * group. The caller owns all state: edits go into pathState, while exists and absolutePath are
 * passed in and are what the hint and button use. Tapping the button calls controller.addProject
 * with absolutePath and stores the returned id in requestIdState.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.mobile.AppController
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.Notice
import com.alvefen.shared.MobileRules

/**
 * Content of the "add project" settings group: a path field, an "already added" hint,
 * the controller's pending error and the add button.
 */
internal fun addProjectContentSection(
    pathState: MutableState<String>,
    controller: AppController,
    editable: Boolean,
    exists: Boolean,
    requestIdState: MutableState<String?>,
    absolutePath: String,
    pathLabel: @Composable () -> Unit,
    pathPlaceholder: @Composable () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every keystroke also clears the controller's pending error, so an error from an earlier
        // attempt does not stay beside text the user has since changed.
        OutlinedTextField(
            value = pathState.value,
            onValueChange = {
                pathState.value = it
                controller.dismissError()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = pathLabel,
            placeholder = pathPlaceholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        // exists comes from the caller; when true, this hint shows and the button below stays
        // disabled.
        if (exists) {
            Text("此项目已添加。", color = SettingsSecondary, fontSize = 13.sp)
        }
        // A local copy lets the null check smart-cast the value, so Notice gets a non-null error.
        val actionError = controller.actionError
        if (actionError != null) {
            Notice(actionError) { controller.dismissError() }
        }
        // The button is enabled only when editable, absolutePath passes
        // MobileRules.absoluteProjectPath, and the project is not already added. The raw text in
        // pathState is neither checked nor sent here. While controller.working is true, only the
        // label changes.
        AlveFenPrimaryButton(
            if (controller.working) "正在添加" else "添加",
            {
                // Remember the id of the add request so its result can be tracked.
                requestIdState.value = controller.addProject(absolutePath)
            },
            Modifier.fillMaxWidth(),
            editable && MobileRules.absoluteProjectPath(absolutePath) && !exists,
        )
    }
}
