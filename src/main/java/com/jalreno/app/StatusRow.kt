package com.jalreno.app

/**
 * time is display text like "12 minutes ago"; colorIndex picks the avatar tint.
 */
data class StatusRow(
    val id: String,
    val name: String,
    val time: String,
    val colorIndex: Int = 0,
)
