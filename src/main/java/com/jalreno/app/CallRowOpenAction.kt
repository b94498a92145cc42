/*
 * Click handler that opens this call's detail page through the store.
 */
package com.jalreno.app

class CallRowOpenAction(
    private val store: JalreNoStore,
    private val call: CallRow
) : () -> Unit {
    override fun invoke() {
        store.activeDetail = call.id
        store.page = "call_detail"
    }
}
