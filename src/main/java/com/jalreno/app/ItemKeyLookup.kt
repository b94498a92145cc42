/*
 * Maps an index to its item's key; out-of-range indices throw.
 */
package com.jalreno.app

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
