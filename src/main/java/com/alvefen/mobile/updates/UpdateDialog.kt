/*
 * Shows a modal update dialog whose contents all come from an AppUpdates state object and an
 * UpdateDialogMode. UpdateDialog works out the title, status line, error and buttons from that
 * state on each recomposition. It places them inside UpdateDialogCard, which hosts the Dialog. In
 * manual mode the dialog starts its own check and marks any release it finds as seen. VersionRow
 * lays out the label and value pairs inside the version panel.
 */
package com.alvefen.mobile.updates

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.Notice
import com.alvefen.mobile.paper
import com.alvefen.mobile.white

@Composable
internal fun UpdateDialog(
    updates: AppUpdates,
    mode: UpdateDialogMode,
    onDismiss: (() -> Unit)? = null,
) {
    val release = updates.available
    // A negative progress means no download is running. Zero and above is read as a download
    // percentage.
    val installing = updates.progress >= 0
    // Install errors take precedence. Check errors are shown only in manual mode, so automatic and
    // required dialogs ignore a failed background check.
    val error = updates.installError ?: if (mode == UpdateDialogMode.MANUAL) updates.checkError else null
    val title = when (mode) {
        UpdateDialogMode.AUTOMATIC -> "发现新版本"
        UpdateDialogMode.MANUAL -> "检查更新"
        UpdateDialogMode.REQUIRED -> "需要更新 AlveFen"
    }

    // Keyed only on mode, so the check starts when the dialog enters manual mode, not on every
    // recomposition.
    LaunchedEffect(mode) {
        if (mode == UpdateDialogMode.MANUAL) updates.check()
    }
    // Keying on the release code as well means markSeen runs once a check produces a release, and
    // runs again if a different code arrives.
    LaunchedEffect(mode, release?.code) {
        if (mode == UpdateDialogMode.MANUAL) release?.let { updates.markSeen(it.code) }
    }
    UpdateDialogCard(
        title = title,
        onDismiss = onDismiss,
    ) {
        if (mode == UpdateDialogMode.REQUIRED) {
            Text(
                text = "请更新后继续使用。",
                color = muted,
                fontSize = 14.sp,
            )
        }
        // Branch order decides the text. For example, in manual mode with no release, not checking
        // and no error, the result is the up-to-date message. Outside manual mode, text appears
        // only while installing.
        val status = when {
            installing -> "正在下载 ${updates.progress}%"
            mode == UpdateDialogMode.MANUAL && release != null -> "发现新版本"
            mode == UpdateDialogMode.MANUAL && updates.checking -> "正在检查更新…"
            mode == UpdateDialogMode.MANUAL && error == null -> "已是最新版本"
            else -> null
        }
        if (status != null) Text(status, color = muted, fontSize = 14.sp)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            VersionRow("当前版本", updates.installedName.ifBlank { "未知" })
            release?.let { VersionRow("可更新至", it.name) }
        }

        if (installing) {
            // Dividing by 100f maps the percentage onto the indicator's 0 to 1 range, so a
            // progress of 45 draws as 0.45.
            LinearProgressIndicator(
                progress = { updates.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (error != null) Notice(error)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // The outlined dismiss button needs a callback and something to walk away from. When
            // up to date with no error, the primary button further down dismisses instead, so two
            // dismiss buttons never appear.
            val canDismiss = onDismiss != null &&
                (release != null || updates.checking || error != null)
            if (canDismiss) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    if (mode == UpdateDialogMode.AUTOMATIC) UpdateDialogLaterButton() else UpdateDialogCloseButton()
                }
            }
            when {
                // The install button is hidden during a download. It is disabled while
                // installPending is true, which stops repeat taps from starting a second install.
                release != null && !installing -> AlveFenPrimaryButton(
                    text = when {
                        updates.installError != null -> "重试"
                        mode == UpdateDialogMode.REQUIRED -> "立即更新"
                        else -> "更新"
                    },
                    onClick = updates::requestInstall,
                    modifier = if (mode == UpdateDialogMode.REQUIRED) Modifier.fillMaxWidth() else Modifier,
                    enabled = !updates.installPending,
                )
                // A download is running for a known release, so no primary action is offered.
                release != null -> Unit
                // With no release, retry repeats the check. It stays disabled while a check is
                // still running.
                error != null -> AlveFenPrimaryButton(
                    text = "重试",
                    onClick = updates::check,
                    enabled = !updates.checking,
                )
                !updates.checking && onDismiss != null -> AlveFenPrimaryButton(
                    text = "确定",
                    onClick = onDismiss,
                )
                else -> Unit
            }
        }
    }
}

@Composable
fun UpdateDialogCard(
    title: String,
    onDismiss: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With a null callback, back press and outside taps do nothing. The dialog then closes only
    // when the caller stops composing it.
    Dialog(
        onDismissRequest = { onDismiss?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = onDismiss != null,
            dismissOnClickOutside = onDismiss != null,
        ),
    ) {
        // The width is capped at 360dp and otherwise fills narrower windows.
        Surface(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(23.dp),
            color = white,
            border = BorderStroke(1.dp, line),
        ) {
            UpdateDialogCardContent(title = title, content = content)
        }
    }
}

/**
 * The title sits above the caller's content in one padded column, which spaces every piece evenly.
 */
@Composable
private fun UpdateDialogCardContent(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = title,
            color = ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@Composable
private fun VersionRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover space, which pushes the value to the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = muted,
            fontSize = 13.sp,
        )
        Text(
            text = value,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
