/*
 * Index-based content type lambda: looks up items[index] and applies contentType to it.
 */
package com.music.spotui.ui.screens

class ItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
