/*
 * Returns null for every item, so all items share one default content type.
 */
package com.jalreno.app

private object CallsItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
