/*
 * Fixed channel counts per type for a model.
 */
package com.evroria.controller.domain.repository

data class ModelFixedLayout(
    val analogIn: Int,
    val networkIn: Int,
    val usbIn: Int,
    val analogOut: Int,
    val networkOut: Int,
    val usbOut: Int,
) {
    /**
     * For example, dmx0808 has 8 + 8 + 4 = 20 inputs.
     */
    val totalIn: Int get() = analogIn + networkIn + usbIn
    val totalOut: Int get() = analogOut + networkOut + usbOut
}
