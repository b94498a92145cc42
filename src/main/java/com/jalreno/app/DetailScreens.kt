/*
 * Shows the detail pages for a status, a channel and a call. Each one looks up the row whose id
 * equals store.activeDetail in its own store list and draws it under a shared heading. If no row
 * matches, the composable returns at once and the page is left blank.
 */
package com.jalreno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The avatar and name heading every detail page, then the page's own lines. */
@Composable
private fun DetailPage(name: String, colorIndex: Int, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding so the padding scrolls with the content, and every child is
    // centred and spaced 8dp apart.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 96dp avatar in the caller's colour, with the name in bold beneath it.
        Avatar(name, 96, colorIndex = colorIndex)
        Text(name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The page's own lines follow in the same centred, spaced column.
        content()
    }
}

@Composable
fun StoryDetailScreen(store: JalreNoStore) {
    // The first row with a matching id wins; a missing id leaves the page empty rather than
    // failing.
    val status = store.statuses.firstOrNull { it.id == store.activeDetail } ?: return
    DetailPage(status.name, status.colorIndex) {
        Text(status.time, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // A status shows only its time and the translated not-ready text, never its content.
        Text(tr(store.language, "storyNotReady"), textAlign = TextAlign.Center)
    }
}

@Composable
fun ChannelDetailScreen(store: JalreNoStore) {
    val channel = store.channels.firstOrNull { it.id == store.activeDetail } ?: return
    // Colour index 2, as in the channel list.
    DetailPage(channel.name, 2) {
        Text(channel.description, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // The count is joined to an untranslated English word; 840 becomes "840 followers", which
        // HomeTest looks for.
        Text("${channel.followers} followers", fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        // The translated empty-posts line is always shown; no posts are listed here.
        Text(tr(store.language, "noChannelPosts"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun CallDetailScreen(store: JalreNoStore) {
    // Calls use avatar colour 0 whatever their row holds.
    val call = store.calls.firstOrNull { it.id == store.activeDetail } ?: return
    val c = MaterialTheme.colorScheme
    DetailPage(call.name, 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow follows call.outgoing, and its description ("Incoming" or "Outgoing") is
            // what HomeTest checks. Missed calls turn both the arrow and the time to the error
            // colour.
            Icon(if (call.outgoing) Icons.Filled.CallMade else Icons.Filled.CallReceived, if (call.outgoing) "Outgoing" else "Incoming", Modifier.size(17.dp), if (call.missed) c.error else c.onSurfaceVariant)
            Text(call.time, Modifier.padding(horizontal = 6.dp), color = if (call.missed) c.error else c.onSurfaceVariant)
            CallIcon(call, c)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons share one action; HomeTest expects the real-time calling notice after
            // tapping Video call.
            OutlinedButton(onClick = CallsNotReadyAction(store)) { Icon(Icons.Filled.Call, null); Text(tr(store.language, "voiceCall")) }
            OutlinedButton(onClick = CallsNotReadyAction(store)) { Icon(Icons.Filled.Videocam, null); Text(tr(store.language, "videoCall")) }
        }
    }
}
