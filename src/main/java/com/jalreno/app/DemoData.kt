/*
 * Provides fixed sample chats, messages, statuses, channels and calls built from the row data
 * classes. Only messages is a Compose SnapshotStateList, so changes to it are seen by composables
 * that read it, while the other four are read-only lists. Messages point to chats through chatId:
 * for example, m1 to m4 all carry chatId "demo-1".
 */
package com.jalreno.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Because this is a Kotlin object, each collection is built once, on first access, and the same
 * instance is shared by every caller.
 */
object DemoData {
    /**
     * The unread counts and last-message texts are typed in here, not worked out from messages.
     */
    val chats: List<ChatRow> = listOf(
        ChatRow("demo-1", "Aso Ahmed", "See you tomorrow! 👋", "10:42", unread = 2, online = true),
        ChatRow("demo-2", "Family Group", "Sara: Sent a photo", "09:18", unread = 1, group = true),
        ChatRow("demo-3", "Design Team", "You: Great work everyone", "Yesterday", group = true),
        ChatRow("demo-4", "Dilan", "Voice message (0:12)", "Yesterday"),
        ChatRow("demo-5", "Hawler Friends", "Azad: Where are you?", "Monday", group = true),
    )

    /**
     * This list is mutable and shared, so any add or remove is seen by every reader of DemoData.
     * Only m2, m6 and m8 are mine, and each is marked seen.
     */
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf(
        ChatMessage("m1", "demo-1", "Hi! How are you?", "10:31", mine = false),
        ChatMessage("m2", "demo-1", "I'm good, thanks! How about you?", "10:34", mine = true, seen = true),
        ChatMessage("m3", "demo-1", "Everything is going well 😊", "10:38", mine = false),
        ChatMessage("m4", "demo-1", "See you tomorrow! 👋", "10:42", mine = false),
        ChatMessage("m5", "demo-2", "Welcome to our family group!", "09:00", mine = false),
        ChatMessage("m6", "demo-2", "Thank you ❤️", "09:05", mine = true, seen = true),
        ChatMessage("m7", "demo-3", "New JalreNo designs are ready.", "Yesterday", mine = false),
        ChatMessage("m8", "demo-3", "Great work everyone", "Yesterday", mine = true, seen = true),
        ChatMessage("m9", "demo-4", "Do you have a minute?", "Yesterday", mine = false),
        ChatMessage("m10", "demo-5", "Hello everyone", "Monday", mine = false),
    )

    /**
     * Times such as "12 minutes ago" are fixed strings and do not change as time passes.
     */
    val statuses: List<StatusRow> = listOf(
        StatusRow("s1", "Aso Ahmed", "12 minutes ago", 0),
        StatusRow("s2", "Dilan", "38 minutes ago", 1),
        StatusRow("s3", "Sara", "Today at 08:24", 2),
        StatusRow("s4", "Hawler Friends", "Yesterday at 23:14", 3),
    )

    /**
     * Follower counts are text, so "1.2K" and "840" would compare as strings, not as numbers.
     */
    val channels: List<ChannelRow> = listOf(
        ChannelRow("c1", "JalreNo Official", "News and updates from JalreNo", "1.2K"),
        ChannelRow("c2", "Kurdistan Tech", "Technology news and ideas", "840"),
        ChannelRow("c3", "Design Inspiration", "Ideas for creative people", "2.5K"),
    )

    /**
     * Only call3 passes missed, so the other two calls take the default of false.
     */
    val calls: List<CallRow> = listOf(
        CallRow("call1", "Aso Ahmed", "Today, 10:24", outgoing = true, video = false),
        CallRow("call2", "Dilan", "Yesterday, 21:15", outgoing = false, video = true),
        CallRow("call3", "Sara", "Monday, 12:06", outgoing = false, video = false, missed = true),
    )
}
