/*
 * Maps a list index to its item's content type through the given lambda.
 */
package com.evroria.controller.ui.screens

class DeviceListContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? =
        contentType(this.items[index])
}
