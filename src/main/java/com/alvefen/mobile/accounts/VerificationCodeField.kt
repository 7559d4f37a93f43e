/*
 * Renders a six-digit verification code entry in which a single BasicTextField holds the input and
 * a row of six boxes draws it. Callers own the TextFieldValue and get every edit through
 * onValueChange after it passes through emailCodeDigits. The field's focus state and caret
 * position decide which box is highlighted. Whether onDone is null sets the keyboard's action
 * button, and the enabled flag controls both editing and the automatic focus request.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.accent
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.paper

// Verification code entry: six boxes, one per digit, drawn over a transparent text field
// that takes the input.
@Composable
internal fun VerificationCodeField(
    value: TextFieldValue,
    enabled: Boolean,
    verificationKind: LoginKind,
    onValueChange: (TextFieldValue) -> Unit,
    onDone: (() -> Unit)?,
) {
    // Remembered so the same requester survives recomposition and the LaunchedEffect below can
    // focus this field.
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while the text field holds focus, and no box is highlighted unless it is true.
    val focused by interactionSource.collectIsFocusedAsState()
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs again only when enabled changes, using value as it was at that moment. Focus and the
    // keyboard are requested only for an empty code, so a half-typed code is not refocused. The
    // keyboard controller can be null, so show is called through a safe call.
    LaunchedEffect(enabled) {
        if (enabled && value.text.isEmpty()) {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }

    BasicTextField(
        value = value,
        onValueChange = { next ->
            val code = emailCodeDigits(next.text)
            onValueChange(
                if (code != next.text) {
                    // Rebuilt when filtering changed the text, with the caret collapsed to the
                    // filtered length of everything before the old caret. For example, if four
                    // characters sat before the caret and the filter keeps three of them, the
                    // caret lands at 3.
                    TextFieldValue(
                        text = code,
                        selection = TextRange(emailCodeDigits(next.text.take(next.selection.end)).length),
                    )
                } else {
                    // Unchanged text passes through as is, so the selection and any IME
                    // composition are kept.
                    next
                },
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .semantics {
                // LoginKind.PHONE gets the first description and every other kind gets the second
                // one.
                contentDescription = if (verificationKind == LoginKind.PHONE) {
                    "6 位短信验证码"
                } else {
                    "6 位邮箱验证码"
                }
            },
        enabled = enabled,
        textStyle = TextStyle(color = Color.Transparent, fontSize = 22.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = if (onDone == null) ImeAction.Next else ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Each box takes weight 1f with 8dp gaps, so the six boxes share the width
                // equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The caret is clamped to 5 because a full code puts it at 6, which has no
                    // box. With selection.end at 6, the last box (index 5) stays highlighted.
                    repeat(emailCodeLength) { index ->
                        val activeIndex = minOf(value.selection.end, 5)
                        // Highlighting needs focus, so an unfocused field shows plain boxes even
                        // though it still has a caret position.
                        val isActive = focused && activeIndex == index
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .background(
                                    if (isActive) accentTint else paper,
                                    RoundedCornerShape(12.dp),
                                )
                                .border(
                                    1.dp,
                                    if (isActive) accent else line,
                                    RoundedCornerShape(12.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // getOrNull returns null past the end of the text. With text "12",
                            // boxes 2 to 5 fall through to the caret bar or the dash.
                            val nextDigit = value.text.getOrNull(index)
                            if (nextDigit != null) {
                                Text(
                                    nextDigit.toString(),
                                    color = ink,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            } else if (isActive) {
                                // Draws a 1dp accent bar in the empty active box, standing in for
                                // the cursor because the real cursor brush is transparent.
                                Spacer(
                                    modifier = Modifier
                                        .width(1.dp)
                                        .height(22.dp)
                                        .background(accent),
                                )
                            } else {
                                // The dash placeholder has its semantics cleared, so accessibility
                                // tools skip it and rely on the field's content description.
                                Text(
                                    "–",
                                    color = muted,
                                    fontSize = 18.sp,
                                    modifier = Modifier.clearAndSetSemantics { },
                                )
                            }
                        }
                    }
                }
                // Placed last in the Box, so it sits on top of the row. Its transparent text and
                // cursor keep it invisible, while it still takes taps and keyboard input.
                innerTextField()
            }
        },
    )
}
