/*
 * Returns a null content type for every index, after reading items[index].
 */
package com.music.spotui.ui.screens

class IndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
