/*
 * Renders a single dropdown entry that starts saving a previewed image. The class holds the
 * coroutine scope, context, source loader, name, fallback bitmap provider and document launcher,
 * plus three shared states. A click hands all of these to saveImage, including the menuOpen,
 * saving and pendingDocument states. The saving flag also sets whether the entry is enabled.
 */
package com.alvefen.mobile

import android.content.Context
import android.graphics.Bitmap
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

internal class SavablePreviewImageMenu(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSaveSource: suspend () -> ImageSaveSource?,
    private val name: String,
    private val onFallbackImage: () -> Bitmap,
    private val createDocument: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val saving: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val pendingDocument: MutableState<PreparedImageSave?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The save entry is disabled while a save is already running.
        val enabled = !saving.isSaving()
        // The click lambda is rebuilt only when one of the listed keys changes, so the same lambda
        // is reused across recompositions.
        val onClick =
            remember(scope, context, onSaveSource, name, onFallbackImage, createDocument) {
                {
                    saveImage(
                        menuOpen,
                        saving,
                        onSaveSource,
                        name,
                        onFallbackImage,
                        context,
                        createDocument,
                        pendingDocument,
                        scope,
                    )
                }
            }
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.image_save))
            },
            onClick = onClick,
            enabled = enabled,
        )
    }
}

/**
 * Reading the state's value during composition subscribes Content to it. The entry is therefore
 * recomposed and re-enabled when saving becomes false.
 */
private fun MutableState<Boolean>.isSaving(): Boolean = value
