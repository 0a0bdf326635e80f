/*
 * Maps a list index to a key by applying the lambda to that item.
 */
package com.evroria.controller.ui.screens

class DeviceListItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any =
        key(items[index])
}
