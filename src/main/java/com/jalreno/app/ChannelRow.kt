/*
 * Holds one channel entry, with the follower count kept as display text.
 */
package com.jalreno.app

data class ChannelRow(
    val id: String,
    val name: String,
    val description: String,
    val followers: String,
)
