/*
 * Builds a project row's overflow button as a composable lambda. menuIdState is shared across rows
 * and holds the id of the one row whose menu is open, so opening another row's menu closes this
 * one. Choosing removal closes the menu and puts the project id in removeIdState for a
 * confirmation step.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.AppController
import com.alvefen.mobile.Project

/**
 * Overflow button of a managed project row; opens the removal menu for that project.
 */
internal fun managedProjectListMenu(
    project: Project,
    editable: Boolean,
    menuIdState: MutableState<String?>,
    controller: AppController,
    removeIdState: MutableState<String?>,
): @Composable () -> Unit = {
    IconButton(
        onClick = { menuIdState.value = project.id },
        enabled = editable,
    ) {
        Box(modifier = Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "${project.name}的更多操作",
                modifier = Modifier.size(20.dp),
            )
            // The menu appears only while this row's id matches and editing is allowed. If
            // editable turns false, the menu hides but menuIdState keeps the id.
            if (menuIdState.value == project.id && editable) {
                ProjectRemovalMenu(
                    {
                        // Dismissing clears the shared id, so no row shows its menu.
                        menuIdState.value = null
                    },
                    {
                        // Close the menu and ask for confirmation of the removal.
                        menuIdState.value = null
                        // Any pending error is cleared before the confirmation step begins.
                        controller.dismissError()
                        removeIdState.value = project.id
                    },
                )
            }
        }
    }
}
