/*
 * Index-to-key lambda that looks up items[index] and passes both to key.
 */
package com.music.spotui.ui.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
