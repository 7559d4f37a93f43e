/*
 * Renders one approval card in a conversation, with one of three bodies: a review button, a notice
 * that the plan must be confirmed on the computer, or the detail or file write followed by
 * question fields and decision buttons. Answers live in the caller's drafts map, keyed by question
 * id, and edits go back through onAnswerChange, so the card holds no answer state of its own.
 * Approving sends the answers from submittedAnswers, and rejecting sends an empty map.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.Approval
import com.alvefen.mobile.ApprovalWriteContent
import com.alvefen.mobile.Status
import com.alvefen.mobile.StatusPill
import com.alvefen.mobile.amberLight
import com.alvefen.mobile.ink

// Approval card: status, title, detail or file write, question fields and the decision buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ApprovalSection(approval: Approval, enabled: Boolean, rejectable: Boolean, drafts: Map<String, QuestionAnswerDraft>, online: Boolean, writeContent: suspend () -> ApprovalWriteContent, onReviewPlan: () -> Unit, onAnswerChange: (String, QuestionAnswerDraft) -> Unit, onDecision: (Boolean, Map<String, List<String>>) -> Unit) {
    // This only changes the confirm button's label.
    val questionMode = approval.kind == "question" || approval.questions.isNotEmpty()
    val isPlanApproval = approval.kind == "planApproval"
    // Recomputed from the current drafts on every recomposition, and a null result keeps the
    // confirm button disabled.
    val submitted = approval.submittedAnswers(drafts)
    Column(modifier = Modifier.fillMaxWidth().background(amberLight, RoundedCornerShape(16.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        StatusPill(Status.WAITING)
        // A file write swaps in a fixed label and ignores approval.title.
        Text(approval.fileWrite?.let { "写入文件" } ?: approval.title, color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // This is checked before the kind, so a reviewable plan shows only the review button and
        // no decision row.
        if (approval.supportsPlanReview) {
            OutlinedButton(onClick = onReviewPlan, modifier = Modifier.align(Alignment.End), enabled = enabled) { Text("查看") }
        } else if (isPlanApproval) {
            // No buttons appear in this branch, so this card cannot send a decision for it.
            Text("请在电脑上的原会话确认这份计划。", color = ink, style = MaterialTheme.typography.bodyMedium)
        } else {
            val fileWrite = approval.fileWrite
            // A file write takes precedence over the detail text, and a blank detail shows
            // nothing.
            if (fileWrite != null) ApprovalFileWriteContent(fileWrite, approval.detail, online, writeContent) else if (approval.detail.isNotBlank()) { SelectionContainer { Text(approval.detail, color = ink, style = MaterialTheme.typography.bodyMedium) } }
            approval.questions.forEach { question ->
                key(question.id) {
                    // A question with no draft yet gets an empty QuestionAnswerDraft, so its field
                    // still renders.
                    val draft = drafts[question.id] ?: QuestionAnswerDraft()
                    // Keeps the same callback across recompositions until the question or
                    // onAnswerChange changes.
                    val onChange = remember(question, onAnswerChange) { { answer: QuestionAnswerDraft -> onAnswerChange(question.id, answer) } }
                    QuestionField(question, draft, enabled, onChange)
                }
            }
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.End), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rejection ignores all drafts.
                if (rejectable) OutlinedButton(onClick = { onDecision(false, emptyMap()) }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) { Text("拒绝") }
                // When answers are incomplete, submitted is null, so the button is disabled and
                // the click does nothing.
                Button(onClick = { submitted?.let { onDecision(true, it) } }, modifier = Modifier.heightIn(min = 48.dp), enabled = enabled && submitted != null, shape = RoundedCornerShape(12.dp)) { Text(if (questionMode) "提交" else "同意") }
            }
        }
    }
}
