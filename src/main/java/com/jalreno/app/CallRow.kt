/*
 * Holds one call entry; missed is false unless a caller passes it.
 */
package com.jalreno.app

data class CallRow(
    val id: String,
    val name: String,
    val time: String,
    val outgoing: Boolean,
    val video: Boolean,
    val missed: Boolean = false,
)
