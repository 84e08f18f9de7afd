/*
 * Returns null as the content type for any item, so every item shares one type.
 */
package com.galrevio.app.ui.screens

object RemindersDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
