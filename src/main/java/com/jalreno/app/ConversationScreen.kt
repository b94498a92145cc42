/*
 * Renders the active chat's messages, an optional row of attachment buttons and an input bar with
 * a send button, reading and writing the shared store throughout. Messages are filtered by
 * store.activeChat on every composition; mine sit on the right in primaryContainer, the others on
 * the left in surfaceVariant. Picking media goes through an OpenDocument launcher only in preview,
 * and otherwise only sets store.notice. Sending empties the field first, then runs
 * sendOutgoingMessage in a coroutine scope tied to this composition.
 */
package com.jalreno.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Paperclip icon for the input bar; PagesTest finds it by the "Attach" description, so that string
 * must not change.
 */
@Composable
fun ConversationAttachIcon(colorScheme: ColorScheme) {
    Icon(Icons.Filled.AttachFile, "Attach", tint = colorScheme.onSurfaceVariant)
}

/**
 * Gallery icon in the primary tint; PagesTest clicks the "Media" description to start the picker.
 */
@Composable
fun ConversationMediaIcon(colorScheme: ColorScheme) {
    Icon(Icons.Filled.PhotoLibrary, "Media", tint = colorScheme.primary)
}

@Composable
fun ConversationScreen(store: JalreNoStore) {
    // Cancelled when the screen leaves composition, so a send still running then is cancelled with
    // it.
    val scope = rememberCoroutineScope()
    val c = MaterialTheme.colorScheme
    // The draft lives only while this screen is composed; leaving the chat drops it.
    val text = remember { mutableStateOf("") }
    // Only read here to show the attachment row; it is handed to the input bar content together
    // with the draft.
    val showAttachments = remember { mutableStateOf(false) }
    // A picked item joins the preview chat as a media message of mine; nothing picked adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && store.preview) store.messages += ChatMessage(UUID.randomUUID().toString(), store.activeChat, "", "Now", true, "media", uri.toString())
    }
    val pick = { types: Array<String> -> if (store.preview) picker.launch(types) else store.notice = "Media upload requires server configuration." }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height left over, so the attachment row and the input
        // bar stay pinned to the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(8.dp)) {
            // Keys are message ids and must be unique within the filtered list; picked media gets
            // a random UUID so it never collides with existing ids.
            items(store.messages.filter { it.chatId == store.activeChat }, key = { it.id }) { message ->
                Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    // The bubble colour and its alignment above both follow message.mine.
                    Surface(shape = RoundedCornerShape(14.dp), color = if (message.mine) c.primaryContainer else c.surfaceVariant) {
                        // Capping the width at 290dp makes long text wrap instead of stretching
                        // the bubble across the screen.
                        Column(Modifier.widthIn(max = 290.dp).padding(horizontal = 11.dp, vertical = 7.dp)) {
                            // Any non-empty mediaUri shows the translated media label in place of
                            // the text, so a picked item (text "", a content URI) shows only that
                            // label.
                            if (message.mediaUri.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Image, null, Modifier.size(22.dp), c.primary)
                                Spacer(Modifier.width(6.dp))
                                Text(tr(store.language, "media"))
                            } else Text(message.text)
                            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                                Text(message.time, color = c.onSurfaceVariant, fontSize = 11.sp)
                                // The double tick shows only on my own messages marked seen;
                                // incoming messages never show it.
                                if (message.mine && message.seen) Icon(Icons.Filled.DoneAll, "Seen", Modifier.size(15.dp).padding(start = 3.dp), c.primary)
                            }
                        }
                    }
                }
            }
        }
        if (showAttachments.value) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton({ pick(arrayOf("*/*")) }) { Icon(Icons.Filled.Description, null); Text(tr(store.language, "documents")) }
                // The camera button never launches anything, in preview or not; it only sets the
                // demoOnly notice.
                TextButton({ store.notice = tr(store.language, "demoOnly") }) { Icon(Icons.Filled.PhotoCamera, null); Text(tr(store.language, "camera")) }
                TextButton({ pick(arrayOf("image/*", "video/*")) }) { Icon(Icons.Filled.PhotoLibrary, null); Text(tr(store.language, "photoVideo")) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The bar comes back as a composable lambda and is called inside a Box with weight 1,
            // so the send button keeps its natural width.
            val bar = ConversationInputBarContent(store, picker, showAttachments, c, text)
            Box(Modifier.weight(1f)) { bar() }
            // The typed text is copied and the field cleared before the coroutine starts, so the
            // field empties at once and the send uses the copy. Blanks are sent on too; PagesTest
            // shows that "   " still adds no message.
            IconButton({ val outgoing = text.value; text.value = ""; scope.launch { sendOutgoingMessage(store, outgoing) } }) {
                Icon(Icons.AutoMirrored.Filled.Send, tr(store.language, "send"), tint = c.primary)
            }
        }
    }
}
