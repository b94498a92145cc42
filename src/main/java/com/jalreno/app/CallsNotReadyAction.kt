/*
 * Click handler that sets the store notice to the "callsNotReady" text, translated into the
 * store's current language.
 */
package com.jalreno.app

class CallsNotReadyAction(
    private val store: JalreNoStore
) : () -> Unit {
    override fun invoke() {
        store.notice = tr(store.language, "callsNotReady")
    }
}
