/*
 * Shows image attachments inline in replies and in a full-screen preview dialog, and lets the user
 * save the previewed image from a long-press or keyboard menu. ReplyImage and
 * ImageAttachmentPreview each keep their own bitmap, error and retry counter, and rerun their
 * loader whenever that counter is bumped. The preview hands a fallback-bitmap callback to
 * SavablePreviewImage. That callback reports whether the full image has arrived or failed.
 * saveImage and launchSave share the saving and pendingDocument states: on older Android versions
 * a save stays in progress across the document-picker round trip, and on newer ones it completes
 * in one coroutine.
 */
package com.alvefen.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ReplyImage(
    attachment: AttachmentInfo,
    enabled: Boolean,
    onLoad: suspend (AttachmentInfo) -> Bitmap,
    onPreview: (AttachmentInfo, Bitmap?) -> Unit
) {
    // All three states are remembered per attachment id, so switching to a different attachment
    // discards the old bitmap, error and retry count instead of showing them for the new one.
    val image = remember(attachment.id) { mutableStateOf<Bitmap?>(null) }
    val error = remember(attachment.id) { mutableStateOf<String?>(null) }
    val attempt = remember(attachment.id) { mutableIntStateOf(0) }

    // The effect restarts when the id, previewUploadId, enabled or the retry counter changes.
    // Because of the early return, a restart after a successful load does nothing, and only a
    // missing image triggers a new onLoad call.
    LaunchedEffect(attachment.id, attachment.previewUploadId, enabled, attempt.intValue) {
        if (image.value != null) return@LaunchedEffect
        // Clearing the error first brings back the spinner state for the duration of a retry.
        error.value = null
        try {
            image.value = onLoad(attachment)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving composition or changing a key stops the
            // load quietly instead of being shown as a load error.
            throw exception
        } catch (exception: Exception) {
            // Only AttachmentReadError messages reach the user; any other exception gets the
            // generic text.
            error.value = (exception as? AttachmentReadError)?.message ?: "暂时无法加载图片。"
        }
    }

    DisableSelection {
        val loadedImage = image.value
        val colors = MaterialTheme.colorScheme
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceContainer)
                .clickable(onClickLabel = if (error.value == null) "放大图片" else "重试", role = Role.Button) {
                    // A tap retries when the last load failed, by bumping attempt and so
                    // restarting the LaunchedEffect above. Otherwise it opens the preview, passing
                    // loadedImage, which is still null while loading.
                    if (error.value != null) attempt.intValue += 1 else onPreview(attachment, loadedImage)
                }
        ) {
            if (loadedImage != null) {
                Image(
                    bitmap = loadedImage.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .aspectRatio(loadedImage.width.toFloat() / loadedImage.height),
                    contentScale = ContentScale.Fit
                )
            }
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner appears only while neither a bitmap nor an error is present, so it
                // never shows alongside the retry text.
                if (loadedImage == null && error.value == null) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
                Column {
                    Text(
                        attachment.name,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurface
                    )
                    error.value?.let { message ->
                        Text(
                            "$message 点按重试",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ImageAttachmentPreview(
    attachment: AttachmentInfo,
    thumbnail: Bitmap?,
    initialImage: Bitmap? = null,
    onLoad: suspend (onLoading: () -> Unit) -> Bitmap,
    onSaveSource: (suspend () -> ImageSaveSource?)?,
    onClose: () -> Unit,
    overlay: (@Composable () -> Unit)? = null
) {
    // Seeded with initialImage, so when the caller already has the full bitmap the load effect
    // returns immediately and onLoad is never called.
    val image = remember(attachment.id) { mutableStateOf(initialImage) }
    val loadError = remember(attachment.id) { mutableStateOf<String?>(null) }
    val showLoading = remember(attachment.id) { mutableStateOf(false) }
    val attempt = remember(attachment.id) { mutableIntStateOf(0) }

    // Keyed on the whole attachment rather than just its id, so any change to the attachment
    // object reruns the load unless an image is already held.
    LaunchedEffect(attachment, attempt.intValue) {
        if (image.value != null) return@LaunchedEffect
        loadError.value = null
        // showLoading is reset on every attempt and only set back to true when onLoad invokes the
        // callback it is given. The spinner therefore appears only if the loader signals actual
        // work.
        showLoading.value = false
        try {
            image.value = onLoad { showLoading.value = true }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            loadError.value = (exception as? AttachmentReadError)?.message ?: "暂时无法加载图片。"
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The dialog window is reached through the view's parent; if that parent is not a
        // DialogWindowProvider, window is null and the dim call below is skipped.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect {
            // 遮罩由下方背景绘制，不使用系统对话框变暗。
            window?.setDimAmount(0f)
        }
        // The backdrop is fully opaque black when an overlay is supplied and translucent
        // otherwise. Safe-drawing insets keep the content clear of system bars, since the dialog
        // does not fit system windows itself.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    if (overlay == null) Color.Black.copy(alpha = 0.62f) else Color.Black
                )
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            val error = loadError.value
            // Until the full image arrives, the caller's thumbnail is shown, so the preview is
            // rarely empty.
            val displayedImage = image.value ?: thumbnail
            // key(attachment.id) drops the remembered state of the image subtree, such as its menu
            // and save progress, when the attachment changes.
            if (displayedImage != null) key(attachment.id) {
                if (onSaveSource != null) {
                    // The fallback lambda runs only when a save falls back to a bitmap. It returns
                    // the full image if loaded; if still loading it throws
                    // PreviewImageStillLoading, which launchSave turns into a "wait" toast; if
                    // loading failed it throws IOException, which yields the generic failure
                    // toast.
                    SavablePreviewImage(
                        name = attachment.name,
                        bitmap = displayedImage,
                        onSaveSource = onSaveSource,
                        onFallbackImage = {
                            image.value ?: if (loadError.value == null) {
                                throw PreviewImageStillLoading()
                            } else {
                                throw IOException()
                            }
                        }
                    )
                } else {
                    ZoomablePreviewImage(
                        bitmap = displayedImage,
                        contentDescription = "图片预览：${attachment.name}",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp, vertical = 56.dp)
                    )
                }
            }
            if (error != null) {
                Column(
                    modifier = Modifier
                        .align(
                            when {
                                // With nothing displayed, the error sits in the centre. With an
                                // overlay, which occupies the bottom, it moves to the top;
                                // otherwise it sits at the bottom over the image.
                                displayedImage == null -> Alignment.Center
                                overlay != null -> Alignment.TopCenter
                                else -> Alignment.BottomCenter
                            }
                        )
                        .padding(16.dp)
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        error,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    // Retrying bumps attempt, which restarts the load effect. The thumbnail stays
                    // visible meanwhile, because the effect clears only the error.
                    TextButton(
                        onClick = { attempt.intValue += 1 },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color.White
                        )
                    ) { Text("重试") }
                }
            } else if (image.value == null && showLoading.value) {
                // This is reached only when there is no error, no full image yet, and the loader
                // has called its onLoading callback.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "正在加载图片…",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // The overlay and the close button are drawn after the image and messages, so they sit
            // on top of them and receive touches first.
            overlay?.let { Box(Modifier.align(Alignment.BottomCenter)) { it() } }
            IconButton(onClose, Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Rounded.Close, "关闭", tint = Color.White)
            }
        }
    }
}

// 长按、无障碍长按和键盘 Enter/Menu 都会打开同一个图片操作菜单。
@Composable
private fun SavablePreviewImage(
    name: String,
    bitmap: Bitmap,
    onSaveSource: suspend () -> ImageSaveSource?,
    onFallbackImage: () -> Bitmap
) {
    // These states are remembered without keys. They reset when the caller's key(attachment.id)
    // block is recreated for another attachment.
    val menuOpen = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val pendingDocument = remember { mutableStateOf<PreparedImageSave?>(null) }
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // This launcher is used only on the pre-Q path of saveImage. Its callback expects
    // pendingDocument to hold the prepared save that was set just before the picker launched.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val save = pendingDocument.value ?: return@rememberLauncherForActivityResult
        pendingDocument.value = null
        // A cancelled or failed picker ends the save here. saving must be reset explicitly because
        // launchSave's finally block already ran and left it true.
        if (activityResult.resultCode != Activity.RESULT_OK) {
            saving.value = false
            return@rememberLauncherForActivityResult
        }
        launchSave(scope, saving, pendingDocument, context) {
            savePreviewImageToDocument(activityResult, context, save)
        }
    }

    ZoomablePreviewImage(
        bitmap = bitmap,
        contentDescription = "图片预览：$name",
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 56.dp),
        imageModifier = Modifier
            .onKeyEvent { event ->
                when {
                    saving.value -> false
                    // Enter, NumPadEnter, Space and Menu are consumed on both key-down and key-up
                    // so no other handler acts on them, but the menu opens only on key-up, once
                    // per press.
                    event.key !in listOf(Key.Enter, Key.NumPadEnter, Key.Spacebar, Key.Menu) -> false
                    else -> {
                        if (event.type == KeyEventType.KeyUp) menuOpen.value = true
                        true
                    }
                }
            }
            .focusable(enabled = !saving.value)
            .semantics {
                // The accessibility long-click action is exposed only while no save is running,
                // matching the pointer and key handling.
                if (!saving.value) {
                    onLongClick("图片操作") {
                        menuOpen.value = true
                        true
                    }
                }
            }
            .pointerInput(saving.value, haptics) {
                if (!saving.value) {
                    detectTapGestures(
                        onLongPress = {
                            if (it.x >= 0f && it.x < size.width && it.y >= 0f && it.y < size.height) {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                menuOpen.value = true
                            }
                        }
                    )
                }
            }
    ) {
        // The empty Box centred in the image anchors the DropdownMenu, so the menu opens from the
        // middle of the picture.
        Box(Modifier.align(Alignment.Center)) {
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false }
            ) {
                with(
                    SavablePreviewImageMenu(
                        scope, context, onSaveSource, name, onFallbackImage,
                        documentLauncher, saving, menuOpen, pendingDocument
                    )
                ) { Content() }
            }
        }
    }
}

internal fun showMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// 等待文档选择结果时 pendingDocument 非空，保存状态保持不变。
private fun launchSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    pendingDocument: MutableState<PreparedImageSave?>,
    context: Context,
    operation: suspend () -> Unit
) {
    // saving is set synchronously, before the coroutine starts. This lets saveImage's early return
    // reject a second tap made before the launched work begins.
    saving.value = true
    scope.launch {
        try {
            operation()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // On failure the pending document is cleared, so the finally block below resets saving
            // to false, and a later picker result is ignored.
            pendingDocument.value = null
            showMessage(
                context,
                if (exception is PreviewImageStillLoading) {
                    "请等待图片加载后再保存。"
                } else {
                    "无法保存图片，请重试。"
                }
            )
        } finally {
            // For example, on the pre-Q path, operation sets pendingDocument and launches the
            // picker, so saving stays true until the launcher callback runs. On the direct gallery
            // path pendingDocument stays null, so saving drops to false.
            saving.value = pendingDocument.value != null
        }
    }
}

internal fun saveImage(
    menuOpen: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    onSaveSource: suspend () -> ImageSaveSource?,
    name: String,
    onFallbackImage: () -> Bitmap,
    context: Context,
    documentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingDocument: MutableState<PreparedImageSave?>,
    scope: CoroutineScope
) {
    // The menu is closed before the saving check, so a tap during a running save still dismisses
    // it without starting another.
    menuOpen.value = false
    if (saving.value) return
    launchSave(scope, saving, pendingDocument, context) {
        // 原始来源不可用或准备失败时，退回到当前显示的位图。
        val save = try {
            // A null source, or an exception while obtaining or preparing it, both lead to the
            // bitmap fallback. That fallback can itself throw, and launchSave catches it.
            onSaveSource()?.let { prepareImageSave(it) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            null
        } ?: prepareImageSave(imageSaveSourceFromBitmap(name, onFallbackImage()))
        // Below Android Q the user picks a destination through ACTION_CREATE_DOCUMENT, using the
        // prepared MIME type and file name. From Q onward saveImageToGallery is called directly
        // with no picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // pendingDocument is assigned before launching. This lets launchSave's finally block
            // keep saving true and lets the result callback find the save to write.
            pendingDocument.value = save
            documentLauncher.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(save.mime)
                    .putExtra(Intent.EXTRA_TITLE, save.name))
        } else {
            saveImageToGallery(context, save)
            // The success toast is reached only if saveImageToGallery returns without throwing; a
            // failure instead produces launchSave's error toast.
            showMessage(context, "图片已保存到相册")
        }
    }
}
