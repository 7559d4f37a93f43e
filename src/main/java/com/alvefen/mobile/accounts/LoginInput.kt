/*
 * Builds a single-line sign-in text field on BasicTextField, and the keyboard type decides its
 * look and behaviour. Password gets a lock icon, masking and a show/hide toggle, Phone gets a
 * squarer shape and a white focused background, and any other type is treated as an email field.
 * One interaction source reports focus, and that focus drives the border colour, icon tint and
 * background inside the decoration box. The caller picks the IME action by passing or omitting
 * onDone, and may pass a FocusRequester so focus can be moved into the field from outside.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.accent
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.paper

/**
 * Shared rounded shape for email and password fields; phone fields use a 16.dp shape instead.
 */
private val pill = RoundedCornerShape(28.dp)

// Labelled text field with a leading icon and, for passwords, a visibility toggle.
@Composable
internal fun LoginInput(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onDone: (() -> Unit)?,
    focusRequester: FocusRequester? = null,
) {
    // This same source is handed to BasicTextField, so the focus events the field emits are the
    // ones collectIsFocusedAsState observes; remembering it keeps focus state across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val isPassword = keyboardType == KeyboardType.Password
    val isPhone = keyboardType == KeyboardType.Phone
    val shape = if (isPhone) RoundedCornerShape(16.dp) else pill
    // Remembered so the mask toggle survives recomposition; every password field starts masked.
    var showPassword by remember { mutableStateOf(false) }
    // Keyed on label, isPassword and isPhone, so the semantics lambda is rebuilt only when one of
    // them changes. (Autofill content types need a newer Compose UI than the one served here.)
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(label, isPassword, isPhone) {
        {
            contentDescription = label
        }
    }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .let { base -> focusRequester?.let(base::focusRequester) ?: base }
            .semantics(properties = semantics),
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 15.sp, lineHeight = 21.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (onDone == null) ImeAction.Next else ImeAction.Done,
        ),
        keyboardActions = remember(onDone) {
            // Remembered on onDone, so a caller that passes a new lambda on every recomposition
            // also rebuilds these actions each time.
            KeyboardActions(
                onDone = { onDone?.invoke() },
            )
        },
        visualTransformation = if (isPassword && !showPassword) {
            // Masking applies only while this is a password field and the toggle is off.
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        interactionSource = interactionSource,
        cursorBrush = SolidColor(accent),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .background(if (isPhone && focused) Color.White else paper, shape)
                    .border(1.dp, if (focused) accent else line, shape)
                    .padding(start = 18.dp, end = if (isPassword) 4.dp else 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When enabled, phone and password icons are always tinted accentInk, but the
                // email icon is tinted only while focused; a disabled field always uses muted.
                Icon(
                    imageVector = when {
                        isPassword -> Icons.Outlined.Lock
                        isPhone -> phoneIcon
                        else -> Icons.Outlined.Email
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (enabled && (isPhone || focused || isPassword)) accentInk else muted,
                )
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f).padding(vertical = 12.dp), contentAlignment = Alignment.CenterStart) {
                    // Placeholder: the label is drawn behind the inner field only while the value
                    // is empty, so it disappears on the first typed character.
                    if (value.isEmpty()) {
                        Text(text = label, color = muted, fontSize = 15.sp, lineHeight = 21.sp)
                    }
                    // The decoration box must invoke inner exactly once, or the editable text is
                    // never drawn.
                    inner()
                }
                // The toggle is disabled together with the field, and the end padding above
                // shrinks to 4.dp so this button sits near the edge.
                if (isPassword) {
                    IconButton(
                        onClick = { showPassword = !showPassword },
                        modifier = Modifier.semantics {
                            // The description flips with the state, so a screen reader announces
                            // the action the next tap will perform.
                            contentDescription = if (showPassword) "隐藏密码" else "显示密码"
                        },
                        enabled = enabled,
                    ) {
                        Icon(
                            imageVector = if (showPassword) {
                                Icons.Outlined.VisibilityOff
                            } else {
                                Icons.Outlined.Visibility
                            },
                            contentDescription = null,
                            tint = if (enabled) accentInk else muted,
                        )
                    }
                }
            }
        },
    )
}
