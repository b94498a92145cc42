/*
 * Suspends while sending the outgoing text to the chat the store marks active.
 */
package com.jalreno.app

suspend fun sendOutgoingMessage(
    store: JalreNoStore,
    outgoing: String,
) {
    store.send(store.activeChat, outgoing)
}
