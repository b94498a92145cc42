/*
 * Draws a row of three controls whose state is owned by the caller: this composable only reads and
 * writes the text and showAttachments states passed in. The attach button flips showAttachments,
 * the field writes typed text back into text, and the media button either opens the picker or
 * posts a notice through store, depending on store.preview.
 */
package com.jalreno.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Input bar of the conversation screen: attachment toggle, message field
 * with a placeholder, and the media picker button.
 */
class ConversationInputBarContent(
    private val store: JalreNoStore,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showAttachments: MutableState<Boolean>,
    private val colorScheme: ColorScheme,
    private val text: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(start = 3.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { showAttachments.value = !showAttachments.value },
                modifier = Modifier.size(40.dp),
            ) {
                ConversationAttachIcon(colorScheme)
            }

            Box(Modifier.weight(1f).padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder and the field share the Box at TopStart, so the hint sits under
                // the empty field and disappears once the first character is typed.
                if (text.value.isEmpty()) {
                    Text(
                        tr(store.language, "typeMessage"),
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }
                // Input is cut to 4000 characters, so pasting 4100 keeps only the first 4000; the
                // field grows to at most 5 lines.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(4000) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(colorScheme.onSurface, fontSize = 15.sp),
                    maxLines = 5,
                )
            }

            // Keyed on store and picker, the lambda is kept across recompositions and is rebuilt
            // only when either object changes.
            val openPicker = remember(store, picker) {
                {
                    // The launcher gets MIME patterns for images and videos; when store.preview is
                    // false, no picker opens and a notice is set instead.
                    if (store.preview) picker.launch(arrayOf("image/*", "video/*")) else {
                        store.notice = "Media upload requires server configuration."
                    }
                }
            }
            IconButton(onClick = openPicker, modifier = Modifier.size(39.dp)) {
                ConversationMediaIcon(colorScheme)
            }
        }
    }
}
