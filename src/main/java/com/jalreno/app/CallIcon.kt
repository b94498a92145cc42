/*
 * Draws a camera icon for video calls and a handset otherwise, tinted with the scheme's primary
 * color.
 */
package com.jalreno.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun CallIcon(call: CallRow, c: ColorScheme) {
    Icon(
        if (call.video) Icons.Filled.Videocam else Icons.Filled.Call,
        null,
        tint = c.primary
    )
}
