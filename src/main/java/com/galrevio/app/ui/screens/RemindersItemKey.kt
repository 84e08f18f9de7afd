/*
 * Turns an item-based key function into an index-based one by applying it to the item at the given
 * index.
 */
package com.galrevio.app.ui.screens

class RemindersItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
