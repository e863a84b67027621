/*
 * Key function that yields null for any item it is given.
 */
package com.music.spotui.ui.screens

class ItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
