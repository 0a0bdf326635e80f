/*
 * A key function whose Nothing? return type allows only null for any item.
 */
package com.evroria.controller.ui.screens

object DeviceListNullItemKey: (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing?
    {
        return null
    }
}
