/*
 * Renders a single-line search bar whose text always comes from the caller's `query`, plus a clear
 * icon and an optional cancel button. The component keeps only selection and IME composition in
 * its own state and overlays `query` onto them on every recomposition, so edits appear only once
 * the caller passes the new text back in. Edits reach `onValueChange` only when the text really
 * changes. The Search key, clear icon and cancel button all report back through the caller's
 * callbacks, and the search and cancel paths also clear focus.
 */
package tv.vhx.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import tv.vhx.R

/**
 * The caller must store the string from `onValueChange` and pass it back as `query`; otherwise
 * typed characters vanish on the next recomposition, because the shown text is always replaced by
 * `query`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchField(
    query: String,
    showCancel: Boolean,
    onValueChange: (String) -> Unit,
    onSearchAction: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
    colors: TextFieldColors = TextFieldDefaults.colors(),
) {
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }
    // Holds the cursor, selection and composition across recompositions; the text stored here may
    // be stale, since only `query` is ever shown.
    var textFieldValueState by remember { mutableStateOf(TextFieldValue(text = query)) }
    // For example, with the stored value "ca" (cursor at 2) and `query` "cat", the shown value is
    // "cat" with the cursor at 2. `TextFieldValue` clamps selection and composition to the new
    // text length.
    val textFieldValue = textFieldValueState.copy(text = query)
    // Keep the stored selection/composition in sync with the value actually shown
    SideEffect {
        // Text is not compared here because it always comes from `query`. A shorter `query` (for
        // example "hello" with the cursor at 5, cleared to "") clamps the cursor to 0, and that
        // clamped range is written back.
        if (textFieldValue.selection != textFieldValueState.selection ||
            textFieldValue.composition != textFieldValueState.composition
        ) {
            textFieldValueState = textFieldValue
        }
    }
    // Keyed on `query`, so it resets whenever the caller changes the text. It filters out
    // callbacks where only the cursor or composition moved; moving the cursor inside "cat" keeps
    // the text "cat", so the caller is not notified.
    var lastTextValue by remember(query) { mutableStateOf(query) }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // `weight(1F)` lets the field take all the width the cancel button leaves free. The Search
        // IME key runs `onSearchAction` and then clears focus, which also dismisses the keyboard.
        // `DecorationBox` receives `query` so the placeholder shows only while it is empty, and
        // `container = {}` draws no background.
        BasicTextField(
            value = textFieldValue,
            onValueChange = { newTextFieldValueState ->
                textFieldValueState = newTextFieldValueState
                val lastText = lastTextValue
                val currentText = newTextFieldValueState.text
                lastTextValue = currentText
                val textChanged = lastText != currentText
                if (textChanged) {
                    // Fires only for real text edits, never for cursor or selection changes.
                    onValueChange(newTextFieldValueState.text)
                }
            },
            modifier =
                Modifier
                    .weight(1F)
                    .animateContentSize()
                    .defaultMinSize(
                        minWidth = TextFieldDefaults.MinWidth,
                        minHeight = TextFieldDefaults.MinHeight,
                    ),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onSearchAction()
                focusManager.clearFocus()
            }),
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(textStyle.color),
            decorationBox = @Composable { innerTextField ->
                TextFieldDefaults.DecorationBox(
                    value = query,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = false,
                    placeholder = {
                        Text(
                            text = stringResource(id = R.string.general_section_search_text),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = textStyle,
                        )
                    },
                    trailingIcon = {
                        AnimatedVisibility(
                            visible = query.isNotBlank(),
                            enter = fadeIn(),
                            exit = fadeOut(),
                            label = "ClearButtonAnimation",
                        ) {
                            // Shown only while `query` has non-whitespace characters. Tapping it
                            // only sends "" through `onValueChange`; focus stays and `onCancel` is
                            // not called.
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "",
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable { onValueChange("") }
                                    .padding(8.dp),
                                tint = textStyle.color,
                            )
                        }
                    },
                    shape = CircleShape,
                    colors = colors,
                    container = {},
                )
            },
        )
        // Visibility is controlled entirely by the caller through `showCancel`.
        AnimatedVisibility(
            visible = showCancel,
            label = "CancelButtonAnimation",
        ) {
            Text(
                text = stringResource(id = R.string.general_cancel_button),
                modifier = Modifier
                    .clickable {
                        // Clears the query first, then notifies `onCancel`, then drops focus so
                        // the keyboard closes.
                        onValueChange("")
                        onCancel()
                        focusManager.clearFocus()
                    }
                    .padding(horizontal = 8.dp)
                    .clip(MaterialTheme.shapes.small),
                color = MaterialTheme.colorScheme.onBackground,
                style = textStyle,
            )
        }
    }
}

/**
 * Uses a fixed query and no-op callbacks, so typing in the preview never changes the shown text.
 */
@Preview
@Composable
fun SearchFieldPreview() {
    Surface {
        SearchField(
            query = "Example",
            showCancel = false,
            onValueChange = {},
            onSearchAction = {},
            onCancel = {},
        )
    }
}
