/*
 * A key function that returns null for every item passed in.
 */
package com.jalreno.app

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
