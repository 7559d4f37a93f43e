/*
 * Renders one question as a column of tappable option rows, followed by a free-text answer field
 * when the question allows one. Every edit is reported as a new QuestionAnswerDraft through
 * onChange, and nothing here holds state, so the caller must pass the returned draft back in.
 * QuestionField works out from the draft and the multiSelect flag whether each row is shown as
 * selected, and it hands the free-text part to CustomAnswerField. CustomAnswerField uses an
 * outlined text field when there are no options and a decorated BasicTextField beneath the options
 * otherwise. Text longer than answerLimit is flagged only while the custom answer is selected.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.Option
import com.alvefen.mobile.Question
import com.alvefen.mobile.accent
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.white

@Composable
fun QuestionField(
    question: Question,
    draft: QuestionAnswerDraft,
    enabled: Boolean,
    onChange: (QuestionAnswerDraft) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Computed once per composition and shared by every option row and the custom field, so they
    // all agree on whether the custom answer is in use.
    val customAnswerSelected = draft.usesCustomAnswer(question)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(question.question, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        for (option in question.options) {
            // For a single-choice question, a label still present in draft.options is not shown as
            // selected while the custom answer is in use, so only one radio appears on. For
            // example, with "A" in options, multiSelect false and the custom answer in use,
            // selected is false. Multi-select rows ignore the custom state.
            val selected = draft.options.contains(option.label) && (question.multiSelect || !customAnswerSelected)
            val shape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(shape)
                    .background(white)
                    .then(if (selected) Modifier.border(1.dp, accent, shape) else Modifier)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = if (question.multiSelect) Role.Checkbox else Role.RadioButton,
                        onClick = {
                            if (!question.multiSelect) {
                                // Single choice drops focus, so a custom field being edited loses
                                // focus and its keyboard when a preset row is tapped. Multi-select
                                // taps leave focus where it is.
                                focusManager.clearFocus()
                            }
                            onChange(draft.select(question, option.label))
                        },
                    )
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                if (question.multiSelect) {
                    // A null onCheckedChange makes the checkbox display-only. The row's selectable
                    // modifier handles the click, so the whole row is the touch target and exposes
                    // one role.
                    Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
                } else {
                    RadioButton(selected = selected, onClick = null, enabled = enabled)
                }
                Column {
                    Text(option.label, color = ink, style = MaterialTheme.typography.bodyMedium)
                    // A blank or whitespace-only description adds no empty second line.
                    if (option.description.isNotBlank()) {
                        Text(option.description, color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Placed after the option rows, so the free-text field always comes last in the column.
        if (question.allowsCustomAnswer) {
            CustomAnswerField(
                question = question,
                draft = draft,
                selected = customAnswerSelected,
                enabled = enabled,
                onChange = onChange,
            )
        }
    }
}

@Composable
private fun CustomAnswerField(
    question: Question,
    draft: QuestionAnswerDraft,
    selected: Boolean,
    enabled: Boolean,
    onChange: (QuestionAnswerDraft) -> Unit,
) {
    // Overflow counts only while the custom answer is selected. With a limit of 10 and 12
    // characters typed, a selected field shows the error, and an unselected one shows nothing.
    val overLimit = selected && draft.custom.length > question.answerLimit
    // Secret questions get a password keyboard, masked text and a single line in both layouts.
    val keyboard = if (question.isSecret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default
    val transformation: VisualTransformation = if (question.isSecret) PasswordVisualTransformation() else VisualTransformation.None
    // Keyed on onChange and draft, so the lambda is rebuilt whenever either changes. A lambda kept
    // across a draft change would call editCustom on an older draft.
    val onValueChange = remember(onChange, draft) { { value: String -> onChange(draft.editCustom(value)) } }
    val counter = "回答最多 ${question.answerLimit} 个字符"
    val placeholder = "输入其他回答或追问"
    // With no options, a plain outlined field is used, and its label carries the same text as the
    // placeholder.
    if (question.options.isEmpty()) {
        OutlinedTextField(
            value = draft.custom,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("输入其他回答或追问") },
            supportingText = if (overLimit) {
                { Text(counter) }
            } else {
                // A null supportingText reserves no space under the field while the text is within
                // the limit.
                null
            },
            isError = overLimit,
            visualTransformation = transformation,
            keyboardOptions = keyboard,
            singleLine = question.isSecret,
        )
    } else {
        val shape = RoundedCornerShape(10.dp)
        // The error color wins over the selected accent, and both win over the fixed default
        // color.
        val borderColor = when {
            overLimit -> MaterialTheme.colorScheme.error
            selected -> accent
            else -> Color(0xFFD7DFEE)
        }
        // Focusing a filled custom answer on a single-choice question selects it again.
        val onFocusChanged = remember(question, selected, draft, onValueChange) {
            { state: FocusState ->
                if (state.isFocused && !question.multiSelect && !selected && draft.custom.isNotEmpty()) {
                    // The unchanged text goes through the same editCustom path as typing.
                    // Requiring non-empty text stops an empty field from emitting a change on
                    // focus, and the selected check stops a resend on every focus gain.
                    onValueChange(draft.custom)
                }
            }
        }
        BasicTextField(
            value = draft.custom,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = placeholder }
                .onFocusChanged(onFocusChanged),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = ink),
            keyboardOptions = keyboard,
            singleLine = question.isSecret,
            maxLines = 4,
            visualTransformation = transformation,
            cursorBrush = SolidColor(accent),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 50.dp)
                        .background(if (selected) Color(0xFFF7F9FF) else white, shape)
                        .border(1.dp, borderColor, shape)
                        .padding(horizontal = 13.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (selected) accentInk else muted,
                    )
                    // The weight gives the text all the width left after the icon.
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder is drawn under the inner field in the same Box and
                        // disappears as soon as any text exists.
                        if (draft.custom.isEmpty()) {
                            Text(placeholder, color = muted, style = MaterialTheme.typography.bodyMedium)
                        }
                        innerTextField()
                    }
                }
            },
        )
        // BasicTextField has no supporting-text slot, so in the options layout the limit message
        // is a separate Text below the field, shown only when over the limit.
        if (overLimit) {
            Text(counter, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
