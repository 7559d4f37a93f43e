/*
 * Shows a sheet for reviewing one plan approval, switching between a read-only view of the plan
 * detail and a feedback editor. Both modes share the status area at the top (an error notice, plus
 * a waiting message when not connected) and end with a button row whose actions depend on the
 * mode. Approving and submitting feedback are passed to the caller, which also supplies enabled,
 * submitting and error, so the sheet itself holds only the editor toggle and the draft text.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.Approval
import com.alvefen.mobile.AlveFenSheet
import com.alvefen.mobile.Markdown
import com.alvefen.mobile.muted
import com.alvefen.mobile.Notice
import com.alvefen.mobile.isValidPlanFeedback

/**
 * Used only for the inline over-length warning. Whether submit is allowed comes from
 * isValidPlanFeedback instead.
 */
private const val PLAN_FEEDBACK_LIMIT = 4000

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlanReviewSheet(
    review: Approval,
    enabled: Boolean,
    submitting: Boolean,
    connected: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onApprove: () -> Unit,
    onSubmitFeedback: (String) -> Unit
) {
    // Both values are keyed by review.id, so showing a different review resets the mode and the
    // draft. The same review keeps them when the screen is recreated, for example on rotation.
    var addingFeedback by rememberSaveable(review.id) { mutableStateOf(false) }
    var feedback by rememberSaveable(review.id) { mutableStateOf("") }
    val title = if (addingFeedback) "补充内容" else review.title

    // Dismissing the sheet is turned off while a submission is in progress.
    AlveFenSheet(title, onDismiss = onDismiss, dismissEnabled = !submitting) {
        error?.let { Notice(it) }
        if (!connected) {
            Text(
                "正在等待电脑同步当前计划。",
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (addingFeedback) {
            // Length counts UTF-16 chars. At 4001 chars the field turns to its error state and
            // shows the hint, but typing is not blocked.
            val tooLong = feedback.length > PLAN_FEEDBACK_LIMIT
            OutlinedTextField(
                value = feedback,
                onValueChange = { feedback = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                label = { Text("你对这个计划的修改意见") },
                supportingText = if (tooLong) {
                    { Text("最多 4000 个字符。") }
                } else {
                    null
                },
                isError = tooLong,
                maxLines = 6,
                minLines = 3
            )
        } else if (review.detail.isNotBlank()) {
            // Long plans are capped at 320dp and scroll inside the sheet. The selection container
            // lets the user copy the text.
            SelectionContainer(
                Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Markdown(review.detail)
            }
        } else {
            // Shown only when the plan has no detail text.
            Text(
                "关闭面板可查看原会话。",
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (addingFeedback) {
                OutlinedButton(
                    onClick = { addingFeedback = false },
                    enabled = !submitting
                ) { Text("取消") }
                Button(
                    onClick = { onSubmitFeedback(feedback) },
                    enabled = enabled && feedback.isValidPlanFeedback()
                ) { Text(if (submitting) "正在提交" else "提交补充") }
            } else {
                OutlinedButton(
                    onClick = { addingFeedback = true },
                    enabled = enabled
                ) { Text("补充内容") }
                Button(onClick = onApprove, enabled = enabled) {
                    Text(if (submitting) "正在提交" else "批准并执行")
                }
            }
        }
    }
}
