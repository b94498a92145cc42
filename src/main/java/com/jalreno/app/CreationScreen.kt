/*
 * Provides one form for every creation page, with its text state keyed to store.page so that each
 * page starts empty. The Create button passes the typed text to a suspend store call chosen by the
 * page.
 */
package com.jalreno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * The form of every creation page; its fields and its call follow store.page. Groups and
 * communities have no server call, so their button only gives the demoOnly notice.
 */
@Composable
fun CreationScreen(store: JalreNoStore) {
    val scope = rememberCoroutineScope()
    // Keying remember on store.page resets the field when the page changes; a phone typed on New
    // chat is gone on New group.
    var first by remember(store.page) { mutableStateOf("") }
    var description by remember(store.page) { mutableStateOf("") }
    // Any page not named here, such as the group, community and channel pages, asks for
    // "yourName"; a channel's name is typed there.
    val label = when (store.page) {
        "new_chat" -> "phone"
        "new_status" -> "status"
        else -> "yourName"
    }

    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only new_chat gets the phone keyboard and hint; only new_status allows several lines.
        OutlinedTextField(
            first,
            { first = it },
            Modifier.fillMaxWidth(),
            label = { Text(tr(store.language, label)) },
            placeholder = if (store.page == "new_chat") ({ Text(tr(store.language, "phoneHint")) }) else null,
            keyboardOptions = KeyboardOptions(keyboardType = if (store.page == "new_chat") KeyboardType.Phone else KeyboardType.Text),
            singleLine = store.page != "new_status",
        )
        // Only channels ask for a description; on the other pages it stays "" and is never passed
        // on.
        if (store.page == "new_channel") {
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(tr(store.language, "about")) })
        }
        Button(
            onClick = {
                // openChat takes this page away; the call goes on after it.
                scope.launch(NonCancellable) {
                    // Only three pages reach the store: a chat gets the phone text, a status its
                    // text, a channel both fields.
                    when (store.page) {
                        "new_chat" -> store.createChat(first)
                        "new_status" -> store.publishStory(first)
                        "new_channel" -> store.createChannel(first, description)
                        else -> store.notice = tr(store.language, "demoOnly")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(tr(store.language, "create")) }
    }
}
