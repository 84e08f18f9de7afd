/*
 * Turns an item-based content-type function into an index-based one by applying it to the item at
 * the given index.
 */
package com.galrevio.app.ui.screens

class RemindersItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType.invoke(items.get(it))
    }
}
