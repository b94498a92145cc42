/*
 * Draws one scrolling column whose content switches on store.page. The hub moves to a page by
 * assigning store.page, using the same string as the page's translation key. Theme, language,
 * endpoint and logout changes go through store methods rather than being written here.
 */
package com.jalreno.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The settings hub and each of its pages, chosen by store.page. */
@Composable
fun SettingsPages(store: JalreNoStore) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The when has no else, so a page not listed leaves the column empty.
        when (store.page) {
            "settings" -> {
                // Each string is both the page to open and its label key; a new entry needs a
                // matching branch below and a translation.
                listOf("profile", "language", "appearance", "notifications", "privacy", "server").forEach { page ->
                    Text(tr(store.language, page), Modifier.fillMaxWidth().clickable { store.page = page }.padding(vertical = 10.dp), fontSize = 17.sp)
                }
                // PagesTest shows that the chosen theme survives this logout and an activity
                // recreation.
                OutlinedButton(onClick = store::logout, Modifier.fillMaxWidth()) { Text(tr(store.language, "logout"), color = c.error) }
            }
            "profile" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Avatar(store.name, 72)
                Column {
                    Text(store.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text(store.phone, color = c.onSurfaceVariant)
                    // The unverified warning always shows, in the error colour.
                    Text(tr(store.language, "unverified"), color = c.error, fontSize = 12.sp)
                }
            }
            "language" -> LanguageChips(store)
            "appearance" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips read store.dark, so exactly one of them is selected at a time.
                FilterChip(selected = !store.dark, onClick = { store.chooseDark(false) }, label = { Text(tr(store.language, "lightMode")) })
                FilterChip(selected = store.dark, onClick = { store.chooseDark(true) }, label = { Text(tr(store.language, "darkMode")) })
            }
            "notifications" -> Text(tr(store.language, "notificationNotReady"))
            "privacy" -> Text(tr(store.language, "noSms"))
            "server" -> {
                // The draft starts from store.apiUrl and stays local until Save; leaving the page
                // forgets any unsaved edit.
                var url by remember { mutableStateOf(store.apiUrl) }
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text(tr(store.language, "apiEndpoint")) }, supportingText = { Text(tr(store.language, "apiHint")) }, singleLine = true)
                Button(onClick = { store.setEndpoint(url) }, Modifier.fillMaxWidth()) { Text(tr(store.language, "save")) }
            }
        }
    }
}
