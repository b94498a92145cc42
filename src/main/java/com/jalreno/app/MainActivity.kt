/*
 * Builds the app's Compose interface around one JalreNoStore that MainActivity creates and passes
 * down. JalreNoRoot reads store.loggedIn, store.page and store.tab to choose the top bar, bottom
 * navigation, floating button and body screen. Navigation in this file works by assigning those
 * fields, and pages are plain strings, so every page name set in a menu or button must match a
 * branch in the body's when. While a non-preview token is set, it opens a realtime connection and
 * refreshes the store every 12 seconds. It also shows the store's error or notice in a snackbar
 * that clears itself after 3 seconds, while AuthScreen collects registration or login input for
 * store.authenticate.
 */
package com.jalreno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Brand green used for BrandLogo's circle and, through MainActivity, as the primary colour in both
 * the light and the dark scheme.
 */
val WhatsGreen = Color(0xFF138A5B)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A store is built on every onCreate call, so a recreated activity starts with a new
        // JalreNoStore; every composable below receives this one instance rather than building its
        // own.
        val store = JalreNoStore(this)
        setContent {
            // The scheme is picked from store.dark, keeping WhatsGreen as primary either way, and
            // it wraps the whole root so each screen takes its colours from MaterialTheme.
            MaterialTheme(colorScheme = if (store.dark) darkColorScheme(primary = WhatsGreen) else lightColorScheme(primary = WhatsGreen)) { JalreNoRoot(store) }
        }
    }
}

/**
 * Draws a green circle of the given size in dp with a white chat icon at 59% of it; the default 78
 * gives an icon of about 46 dp, and AuthScreen's 88 gives about 52 dp.
 */
@Composable
fun BrandLogo(size: Int = 78) {
    Box(
        modifier = Modifier.size(size.dp).background(WhatsGreen, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Chat,
            contentDescription = "JalreNo",
            modifier = Modifier.size((size * .59f).dp),
            tint = Color.White,
        )
    }
}

/**
 * Round placeholder picture: group chats get a groups icon, others the first character of the
 * trimmed name in upper case, so " bob" shows B and a blank name shows ?. Icon and letter scale
 * with size, e.g. 52 gives a 27 dp icon or about 19 sp text.
 */
@Composable
fun Avatar(name: String, size: Int = 52, group: Boolean = false, colorIndex: Int = 0) {
    // Tint order only matters through colorIndex, which picks an entry by position.
    val colors = listOf(Color(0xFFD7EEE2), Color(0xFFDDE9FC), Color(0xFFFFE8D2), Color(0xFFE9DDF4), Color(0xFFF8DBDE))
    // colorIndex wraps around the five tints, so 7 % 5 = 2 picks the third; the conversation
    // header passes no index and always gets the first tint.
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(colors[colorIndex % colors.size], CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (group) {
            Icon(Icons.Filled.Groups, contentDescription = null, modifier = Modifier.size((size * .52f).dp), tint = Color(0xFF46796B))
        } else {
            Text(
                name.trim().take(1).uppercase().ifBlank { "?" },
                color = Color(0xFF3A7064),
                fontSize = (size * .37f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * menuOpen and chatSearch are local to this composable, so they reset if it leaves composition,
 * while everything that chooses a screen lives in the store.
 */
@Composable
fun JalreNoRoot(store: JalreNoStore) {
    var menuOpen by remember { mutableStateOf(false) }
    var chatSearch by remember { mutableStateOf(false) }

    // Back is taken over only when logged in and away from home, and it always jumps straight to
    // home rather than to the previous page; on home or while logged out the default back
    // behaviour applies.
    BackHandler(enabled = store.loggedIn && store.page != "home") { store.page = "home" }

    // Initial load, then periodic refresh while a real session is active.
    LaunchedEffect(store.token) {
        // The effect is keyed on the token, so a new or cleared token cancels the running loop and
        // starts again; a blank token or preview mode skips both refreshing and the realtime
        // connection.
        if (store.token.isBlank() || store.preview) return@LaunchedEffect
        store.refresh()
        // connectRealtime runs once per token, after the first refresh; only refresh repeats.
        store.connectRealtime()
        // From here refresh repeats every 12 seconds until the token changes or the root leaves
        // composition, either of which cancels the pending delay.
        delay(12000)
        while (true) {
            store.refresh()
            delay(12000)
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            if (store.loggedIn && store.page == "home") {
                // Home header: the title row, then the search field when toggled on, then the
                // preview banner in preview mode.
                Column {
                    Row(
                        Modifier.fillMaxWidth().height(62.dp).padding(start = 18.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "JalreNo",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // The icon only shows or hides the field; typing writes store.search
                        // directly, and hiding the field leaves the last query in the store.
                        IconButton({ chatSearch = !chatSearch }) { Icon(Icons.Filled.Search, "Search") }
                        // The camera button only posts the demoOnly notice.
                        IconButton({ store.notice = tr(store.language, "demoOnly") }) { Icon(Icons.Filled.PhotoCamera, "Camera") }
                        Box {
                            IconButton({ menuOpen = true }) { Icon(Icons.Filled.MoreVert, "Menu") }
                            // Each item closes the menu before changing page, so the dropdown is
                            // not still open when home is shown again.
                            DropdownMenu(menuOpen, { menuOpen = false }) {
                                DropdownMenuItem(text = { Text(tr(store.language, "newChat")) }, onClick = { menuOpen = false; store.page = "new_chat" })
                                DropdownMenuItem(text = { Text(tr(store.language, "newGroup")) }, onClick = { menuOpen = false; store.page = "new_group" })
                                DropdownMenuItem(text = { Text(tr(store.language, "createChannel")) }, onClick = { menuOpen = false; store.page = "new_channel" })
                                DropdownMenuItem(text = { Text(tr(store.language, "notifications")) }, onClick = { menuOpen = false; store.page = "notifications" })
                                DropdownMenuItem(text = { Text(tr(store.language, "privacy")) }, onClick = { menuOpen = false; store.page = "privacy" })
                                DropdownMenuItem(text = { Text(tr(store.language, "appearance")) }, onClick = { menuOpen = false; store.page = "appearance" })
                                DropdownMenuItem(text = { Text(tr(store.language, "settings")) }, onClick = { menuOpen = false; store.page = "settings" })
                                // The server entry appears only when isAdministrator accepts the
                                // active user; AuthScreen can also set this page.
                                if (isAdministrator(store.activeUser)) DropdownMenuItem(text = { Text(tr(store.language, "server")) }, onClick = { menuOpen = false; store.page = "server" })
                            }
                        }
                    }
                    if (chatSearch) {
                        OutlinedTextField(
                            value = store.search,
                            onValueChange = { store.search = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            placeholder = { Text(tr(store.language, "search")) },
                            leadingIcon = { Icon(Icons.Filled.Search, null) },
                            singleLine = true,
                            shape = RoundedCornerShape(28.dp),
                        )
                    }
                    if (store.preview) PreviewBanner(store.language)
                }
            } else if (store.loggedIn) {
                // Header for every other logged-in page: a Back button that always returns to
                // home, then either the conversation header or a plain title.
                Row(Modifier.fillMaxWidth().height(62.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ store.page = "home" }) { Icon(Icons.Filled.ArrowBack, "Back") }
                    if (store.page == "conversation") {
                        // The chat is looked up by id on each recomposition; if none matches, the
                        // header falls back to a ? avatar and the title Chat.
                        val active = store.chats.firstOrNull { it.id == store.activeChat }
                        Avatar(active?.title ?: "?", 40, active?.group ?: false)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(active?.title ?: "Chat", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The subtitle does not come from the chat: it shows the preview label
                            // in preview mode and the online text otherwise.
                            Text(
                                tr(store.language, if (store.preview) "previewLabel" else "online"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        // Both call buttons only post the callsNotReady notice.
                        IconButton({ store.notice = tr(store.language, "callsNotReady") }) { Icon(Icons.Filled.Call, "Audio call") }
                        IconButton({ store.notice = tr(store.language, "callsNotReady") }) { Icon(Icons.Filled.Videocam, "Video call") }
                    } else {
                        // Any page not listed here gets the title JalreNo.
                        val title = when (store.page) {
                            "settings" -> tr(store.language, "settings")
                            "new_chat" -> tr(store.language, "newChat")
                            "new_group" -> tr(store.language, "newGroup")
                            "new_channel" -> tr(store.language, "createChannel")
                            "new_community" -> tr(store.language, "newCommunity")
                            "new_status" -> tr(store.language, "addStatus")
                            "story_detail" -> tr(store.language, "status")
                            "channel_detail" -> tr(store.language, "channels")
                            "call_detail" -> tr(store.language, "calls")
                            "language" -> tr(store.language, "language")
                            "server" -> tr(store.language, "server")
                            "profile" -> tr(store.language, "profile")
                            "notifications" -> tr(store.language, "notifications")
                            "privacy" -> tr(store.language, "privacy")
                            "appearance" -> tr(store.language, "appearance")
                            else -> "JalreNo"
                        }
                        Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    }
                }
            }
        },
        bottomBar = {
            if (store.loggedIn && store.page == "home") {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
                    // A tab's index is its list position, 0 chats, 1 updates, 2 communities, 3
                    // calls, matching the floating button and body branches below; tapping a tab
                    // also hides the search field.
                    listOf(
                        Icons.Filled.Chat to tr(store.language, "chats"),
                        Icons.Filled.Circle to tr(store.language, "updates"),
                        Icons.Filled.Groups to tr(store.language, "communities"),
                        Icons.Filled.Call to tr(store.language, "calls"),
                    ).forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = store.tab == index,
                            onClick = { chatSearch = false; store.openTab(index) },
                            icon = { Icon(item.first, null) },
                            label = { Text(item.second, maxLines = 1) },
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            if (store.loggedIn && store.page == "home") {
                // Only tabs 0 to 2 get a floating button, and each one opens its own creation
                // page; the calls tab has none.
                when (store.tab) {
                    0 -> FloatingActionButton({ store.page = "new_chat" }, shape = RoundedCornerShape(17.dp), containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { Icon(Icons.Filled.Edit, "New chat") }
                    1 -> FloatingActionButton({ store.page = "new_status" }, shape = RoundedCornerShape(17.dp), containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { Icon(Icons.Filled.Edit, "Add status") }
                    2 -> FloatingActionButton({ store.page = "new_community" }, shape = RoundedCornerShape(17.dp), containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { Icon(Icons.Filled.Edit, "New community") }
                }
            }
        },
        snackbarHost = {
            if (store.error.isNotBlank() || store.notice.isNotBlank()) {
                // An error takes precedence; the notice is shown only while error is blank.
                val message = store.error.ifBlank { store.notice }
                // Keyed on the message text, so a new message restarts the 3-second timer; when it
                // ends the effect calls clearMessages, the same call as the close button.
                LaunchedEffect(message) { delay(3000); store.clearMessages() }
                Surface(
                    // The Scaffold keeps it above the bottom bar and any floating button.
                    modifier = Modifier.padding(16.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                    shadowElevation = 6.dp,
                ) {
                    Row(Modifier.padding(horizontal = 13.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                            modifier = Modifier.widthIn(max = 300.dp),
                        )
                        IconButton(onClick = store::clearMessages) { Icon(Icons.Filled.Close, "Dismiss") }
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: the logged-out check comes first, so page is ignored until
            // login, and a page name with no branch falls back to the chats list.
            when {
                !store.loggedIn -> AuthScreen(store)
                store.page == "conversation" -> ConversationScreen(store)
                store.page in setOf("new_chat", "new_group", "new_channel", "new_community", "new_status") -> CreationScreen(store)
                store.page == "story_detail" -> StoryDetailScreen(store)
                store.page == "channel_detail" -> ChannelDetailScreen(store)
                store.page == "call_detail" -> CallDetailScreen(store)
                store.page in setOf("settings", "language", "server", "profile", "notifications", "privacy", "appearance") -> SettingsPages(store)
                // Any tab value other than 0, 1 or 2 shows the calls screen.
                store.page == "home" -> when (store.tab) {
                    0 -> ChatsScreen(store)
                    1 -> UpdatesScreen(store)
                    2 -> CommunitiesScreen(store)
                    else -> CallsScreen(store)
                }
                else -> ChatsScreen(store)
            }
        }
    }
}

/**
 * Amber strip with the translated preview label; JalreNoRoot places it under the home header while
 * store.preview is set.
 */
@Composable
fun PreviewBanner(language: String) {
    Surface(color = Color(0xFFFFF3CF)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Science, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color(0xFF8C5B00))
            Spacer(Modifier.width(8.dp))
            Text(tr(language, "previewLabel"), color = Color(0xFF7A5700), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * One chip per language code, ku, ar and en, each with a fixed label; a chip is selected when its
 * code equals store.language, and tapping it calls store.chooseLanguage.
 */
@Composable
fun LanguageChips(store: JalreNoStore) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("ku" to "\u06a9\u0648\u0631\u062f\u06cc", "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "en" to "English").forEach { (code, label) ->
            FilterChip(selected = store.language == code, onClick = { store.chooseLanguage(code) }, label = { Text(label) })
        }
    }
}

/**
 * The form fields are remembered only in this composable, so they reset if the screen leaves
 * composition; register starts true, so the form opens in registration mode.
 */
@Composable
fun AuthScreen(store: JalreNoStore) {
    val scope = rememberCoroutineScope()
    var register by remember { mutableStateOf(true) }
    var phone by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(36.dp))
        BrandLogo(88)
        Spacer(Modifier.height(24.dp))
        Text(tr(store.language, "welcome"), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(tr(store.language, "welcomeSub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        LanguageChips(store)
        Spacer(Modifier.height(26.dp))
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .42f)) {
            Column(Modifier.fillMaxWidth().padding(18.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = register, onClick = { register = true }, label = { Text(tr(store.language, "register")) })
                    FilterChip(selected = !register, onClick = { register = false }, label = { Text(tr(store.language, "login")) })
                }
                if (register) {
                    // Shown only when registering and capped at 45 characters; switching to login
                    // hides the field but keeps what was typed.
                    OutlinedTextField(name, { name = it.take(45) }, Modifier.fillMaxWidth(), label = { Text(tr(store.language, "yourName")) }, singleLine = true)
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedTextField(
                    phone,
                    { phone = it.filter { char -> char.isDigit() || char == '+' }.take(16) },
                    Modifier.fillMaxWidth(),
                    label = { Text(tr(store.language, "phone")) },
                    placeholder = { Text("+") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // Digits only, at most 8, and masked on screen by the password transformation.
                OutlinedTextField(
                    pin,
                    { pin = it.filter(Char::isDigit).take(8) },
                    Modifier.fillMaxWidth(),
                    label = { Text(tr(store.language, "pin")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                Spacer(Modifier.height(18.dp))
                // Runs on the screen's scope but is not cancelled when signing in takes this screen
                // away, so the refresh and live connection after it complete. The name is passed
                // only when registering.
                Button(
                    onClick = { scope.launch(NonCancellable) { store.authenticate(register, phone, pin, if (register) name else "") } },
                    enabled = !store.busy,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(26.dp),
                ) {
                    // While store.busy is true the button is disabled and shows a spinner in place
                    // of its label, which also blocks a second submission.
                    if (store.busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else Text(tr(store.language, if (register) "register" else "login"), fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(7.dp))
            Text(tr(store.language, "noSms"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Spacer(Modifier.height(24.dp))
        // Enters the app through store.preview() without passing the typed phone or PIN; in
        // preview mode JalreNoRoot skips the periodic refresh and shows the preview banner.
        OutlinedButton(
            onClick = { store.preview() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(26.dp),
        ) {
            Icon(Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(8.dp))
            Text(tr(store.language, "preview"))
        }
        // Stores server as the page and posts a fixed English notice through store.notice, which
        // the snackbar then shows for 3 seconds.
        TextButton(onClick = { store.page = "server"; store.notice = "Server URL can be changed in Settings after entering preview." }) {
            Text(tr(store.language, "server"))
        }
        Spacer(Modifier.height(12.dp))
    }
}
