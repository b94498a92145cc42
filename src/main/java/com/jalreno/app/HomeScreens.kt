/*
 * Four tab screens of the home view (chats, updates, communities and calls) plus a shared section
 * heading, all drawn from one JalreNoStore. The screens keep almost no state of their own: they
 * read lists, search text, language and preview mode from the store. User actions write back to
 * it, for example by assigning a route string to store.page, an id to store.activeDetail or
 * store.selectedChatId, or a message to store.notice. Most labels go through tr(store.language,
 * key), while some helper lines are fixed English text. Only the chats screen holds local UI
 * state, its chip filter, next to the store's own sheet flag.
 */
package com.jalreno.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Shows a chip row and then the chats that pass both the search and the chip filter, either as a
 * lazy list or as an empty-state message. A tap opens the chat. A long press records the chat's id
 * in the store and raises the pin sheet drawn at the end of this function.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable fun ChatsScreen(store: JalreNoStore) {
    val scope = rememberCoroutineScope()
    // Holds one of the chip labels below. It uses remember rather than a saved state, so it
    // returns to "All" whenever this screen leaves and re-enters composition.
    var filter by remember { mutableStateOf("All") }
    val c = MaterialTheme.colorScheme

    Column {
        // These strings are both the visible chip text and the values matched in the when below.
        // Renaming one here without changing the matching branch sends it to the else branch, so
        // that chip would show every chat.
        val chips = listOf("All", "Unread", "Favorites", "Groups")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            chips.forEach { label ->
                FilterChip(
                    selected = filter == label,
                    onClick = { filter = label },
                    label = { Text(label, fontSize = 12.sp) },
                    shape = RoundedCornerShape(24.dp),
                )
            }
        }

        // A chat passes only if both checks hold. The search is a case-insensitive substring test
        // on the title, and a blank search matches everything. For example, with search "ma" and
        // chip "Unread", a chat titled "Mama" with unread 0 is dropped, while "Tomas" with unread
        // 3 is kept.
        val list = store.chats.filter { chat ->
            (store.search.isBlank() || chat.title.contains(store.search, ignoreCase = true)) &&
                when (filter) {
                    "Unread" -> chat.unread > 0
                    "Favorites" -> chat.pinned
                    "Groups" -> chat.group
                    else -> true
                }
        }

        // The same empty state appears when the store has no chats and when the filters hide all
        // of them. The hint to start a chat is left out in preview mode.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Forum, null, Modifier.size(54.dp), c.primary)
                    Spacer(Modifier.height(16.dp))
                    Text(tr(store.language, "emptyChats"), fontWeight = FontWeight.SemiBold)
                    if (!store.preview) Text("Tap the green button to start", color = c.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        } else {
            // The 92 dp of bottom content padding lets the last row scroll up clear of the list's
            // bottom edge.
            LazyColumn(contentPadding = PaddingValues(bottom = 92.dp)) {
                // Keying rows by chat id keeps each row's identity stable while the filter changes
                // the list. Ids must be unique in the filtered list, because LazyColumn rejects
                // duplicate keys. The tap handler launches openChat with NonCancellable, so the
                // call is not cancelled when this composable's scope is cancelled, for example if
                // opening the chat removes this screen.
                items(list, key = { it.id }) { chat ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { scope.launch(NonCancellable) { store.openChat(chat.id) } },
                                onLongClick = { store.selectedChatId = chat.id; store.showActionSheet = true },
                            )
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(chat.title, 49, false, chat.colorIndex)
                        Spacer(Modifier.width(12.dp))
                        // Weight 1 gives the title and preview column all width left after the
                        // avatar and the time column. This keeps the time right-aligned and makes
                        // long titles ellipsize instead of pushing it off-screen.
                        Column(Modifier.weight(1f)) {
                            Text(chat.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (chat.pinned) Icon(Icons.Filled.PushPin, null, Modifier.size(14.dp), c.onSurfaceVariant)
                                Text(chat.lastMessage, color = c.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The time turns to the primary color exactly when the unread badge
                            // below is shown, because both use the same unread > 0 test.
                            Text(chat.time, color = if (chat.unread > 0) c.primary else c.onSurfaceVariant, fontSize = 11.sp)
                            if (chat.unread > 0) {
                                Badge(containerColor = c.primary) { Text("${chat.unread}", color = c.onPrimary, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The long-press action sheet of store.selectedChatId: pin or unpin it.
    if (store.showActionSheet) {
        // Dismissing only clears the flag; store.selectedChatId keeps its last value until the
        // next long press overwrites it.
        ModalBottomSheet(onDismissRequest = { store.showActionSheet = false }) {
            // The index is looked up by id on each composition rather than kept from the long
            // press. If the selected chat is no longer in store.chats, the result is -1 and the
            // sheet stays empty.
            val index = store.chats.indexOfFirst { it.id == store.selectedChatId }
            // Replaces the element with a copy whose pinned flag is flipped, then closes the
            // sheet. The same flag drives the pin icon in the row and the "Favorites" chip filter,
            // so pinning here also changes what that chip shows.
            if (index >= 0) TextButton(onClick = { store.chats[index] = store.chats[index].copy(pinned = !store.chats[index].pinned); store.showActionSheet = false }, Modifier.fillMaxWidth().padding(16.dp)) {
                Icon(Icons.Filled.PushPin, null, Modifier.size(18.dp))
                // The label is read from the current element, so an unpinned chat offers "Pin" and
                // a pinned one offers "Unpin".
                Text(if (store.chats[index].pinned) "Unpin" else "Pin")
            }
        }
    }
}

/**
 * A single scrolling page with three parts: the user's own status row, recent statuses and a
 * search-filtered channel list. Each part only writes navigation into the store: new_status for
 * the own row, story_detail or channel_detail with store.activeDetail set to the tapped item's id,
 * and new_channel for both channel buttons.
 */
@Composable fun UpdatesScreen(store: JalreNoStore) {
    val c = MaterialTheme.colorScheme
    // verticalScroll composes every status and channel at once, unlike the lazy lists on the chats
    // and calls screens. The 110 dp of bottom padding is applied inside the scroll, so the last
    // item can scroll clear of the bottom edge.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 110.dp)) {
        SectionHeading(tr(store.language, "status"))
        Row(
            Modifier.fillMaxWidth().clickable { store.page = "new_status" }.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // Falls back to "Me" when the stored name is blank or only whitespace.
                Avatar(store.name.ifBlank { "Me" }, 54)
                // A 22 dp plus badge pinned to the avatar's bottom-right corner. Its 2 dp border
                // in the surface color separates it from the avatar.
                Box(
                    Modifier.align(Alignment.BottomEnd).size(22.dp).background(c.primary, CircleShape).border(2.dp, c.surface, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, null, tint = c.onPrimary, modifier = Modifier.size(16.dp)) }
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(tr(store.language, "myStatus"), fontWeight = FontWeight.SemiBold)
                Text(tr(store.language, "addStatus"), color = c.onSurfaceVariant, fontSize = 12.sp)
            }
        }

        // The "recent updates" heading and its rows appear only when there is at least one status.
        if (store.statuses.isNotEmpty()) {
            Text(tr(store.language, "recentUpdates"), Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = c.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each row sets store.activeDetail before store.page, so the detail route has the
            // status id available when it is selected.
            store.statuses.forEach { status ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { store.activeDetail = status.id; store.page = "story_detail" }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Padding of 4 dp on each side of the 60 dp ringed box leaves 60 - 2*4 = 52
                    // dp. This matches the avatar size of 52, so the avatar sits just inside the 2
                    // dp ring.
                    Box(Modifier.size(60.dp).border(2.dp, c.primary, CircleShape).padding(4.dp), contentAlignment = Alignment.TopStart) {
                        Avatar(status.name, 52, colorIndex = status.colorIndex)
                    }
                    Spacer(Modifier.width(13.dp))
                    Column {
                        Text(status.name, fontWeight = FontWeight.SemiBold)
                        Text(status.time, color = c.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(13.dp))
        HorizontalDivider(color = c.outline.copy(alpha = .4f))
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr(store.language, "channels"), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { store.page = "new_channel" }) {
                Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
                Text(tr(store.language, "create"))
            }
        }
        Text("Stay up to date with topics that matter to you", Modifier.padding(horizontal = 16.dp), color = c.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // A blank search lets every channel through. The isBlank check matters for whitespace-only
        // input, such as "  ", which most names don't contain. Unlike the chats screen, only the
        // name is matched, not the description.
        store.channels.filter { it.name.contains(store.search, true) || store.search.isBlank() }.forEach { channel ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { store.activeDetail = channel.id; store.page = "channel_detail" }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every channel avatar uses color index 2, so channel avatars don't vary by color
                // the way chat and status avatars do.
                Avatar(channel.name, 49, colorIndex = 2)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(channel.name, fontWeight = FontWeight.SemiBold)
                    Text(channel.description, color = c.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(Icons.Filled.ChevronRight, null, tint = c.onSurfaceVariant)
            }
        }
        // Routes to the same "new_channel" page as the Create button above, despite the
        // find-channels label.
        OutlinedButton(onClick = { store.page = "new_channel" }, Modifier.padding(16.dp), shape = RoundedCornerShape(25.dp)) {
            Icon(Icons.Filled.AddCircleOutline, null, Modifier.size(19.dp))
            Spacer(Modifier.width(8.dp))
            Text(tr(store.language, "findChannels"))
        }
    }
}

/**
 * A static, centered introduction page. The store is read only for the language. The single action
 * is the button that sets store.page to "new_community".
 */
@Composable fun CommunitiesScreen(store: JalreNoStore) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        Box(Modifier.size(116.dp).background(c.primaryContainer, RoundedCornerShape(33.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Groups, null, Modifier.size(72.dp), c.primary)
        }
        Spacer(Modifier.height(24.dp))
        Text(tr(store.language, "yourCommunities"), fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("Bring related groups together with organized announcements and conversations.", color = c.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // The button is 84% of the column's width, and the column's width already excludes its 20
        // dp padding.
        Button(
            onClick = { store.page = "new_community" },
            Modifier.fillMaxWidth(.84f).height(52.dp),
            shape = RoundedCornerShape(28.dp),
        ) { Icon(Icons.Filled.GroupAdd, null); Spacer(Modifier.width(8.dp)); Text(tr(store.language, "newCommunity")) }
        Spacer(Modifier.height(24.dp))
        // The info card's background is surfaceVariant at 55% alpha.
        Surface(shape = RoundedCornerShape(17.dp), color = c.surfaceVariant.copy(.55f)) {
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                Text("Communities", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("Member roles, announcements, invitations and group moderation are part of the backend roadmap.", color = c.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A call-link row followed by the call history. Tapping the link row only puts the localized
 * "callsNotReady" message into store.notice. Each history row gets its click handler from
 * CallRowOpenAction built with the store and that call, and shows direction, missed state and a
 * trailing CallIcon.
 */
@Composable fun CallsScreen(store: JalreNoStore) {
    val c = MaterialTheme.colorScheme
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { store.notice = tr(store.language, "callsNotReady") }.padding(horizontal = 16.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(50.dp).background(c.primary, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Link, null, tint = c.onPrimary)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(tr(store.language, "createCallLink"), fontWeight = FontWeight.SemiBold)
                Text("Share a link for your call", color = c.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        SectionHeading(tr(store.language, "callHistory"))
        // The "No recent calls" text appears only outside preview mode. In preview with no calls,
        // the LazyColumn branch runs and shows no rows.
        if (store.calls.isEmpty() && !store.preview) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No recent calls", color = c.onSurfaceVariant) }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
                // As on the chats screen, rows are keyed by id, so call ids must be unique in
                // store.calls.
                items(store.calls, key = { it.id }) { call ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = CallRowOpenAction(store, call)).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(call.name, 49)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(call.name, fontWeight = FontWeight.SemiBold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The arrow shows direction (made for outgoing, received
                                // otherwise). A missed call turns both the arrow and the time to
                                // the error color, whatever its direction.
                                Icon(if (call.outgoing) Icons.Filled.CallMade else Icons.Filled.CallReceived, null, Modifier.size(15.dp), if (call.missed) c.error else c.onSurfaceVariant)
                                Text(call.time, color = if (call.missed) c.error else c.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        CallIcon(call, c)
                    }
                }
            }
        }
    }
}

/**
 * Shared bold heading with 16 dp padding on three sides and 8 dp below, used by the updates and
 * calls screens.
 */
@Composable fun SectionHeading(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
