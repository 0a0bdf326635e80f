/*
 * Checks that model lookups ignore letter case, map each model to its control policy and optional
 * fixed layout, and pin the split USB channel count.
 */
package com.evroria.controller.domain.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {
    @Test
    fun eachModelGetsItsPolicyAndLayoutWhateverTheCase() {
        val generic = DeviceModelPolicy(true, true, true, ModelControlPath.GENERIC_8999)
        val discoverOnly = DeviceModelPolicy(false, false, false, ModelControlPath.DISCOVER_ONLY)
        assertEquals(generic, modelPolicyFor("USB2D"))
        assertEquals(generic, modelPolicyFor("aio44"))
        assertEquals(DeviceModelPolicy(true, true, true, ModelControlPath.VSND_PHY_9995), modelPolicyFor("VsndCard"))
        // Passing the model as the message makes a failure name which one broke.
        for (model in listOf("636U", "usb24", "xeb32")) assertEquals(model, discoverOnly, modelPolicyFor(model))

        assertEquals(ModelFixedLayout(8, 8, 4, 8, 8, 4), modelFixedLayoutFor("DMX0808"))
        assertEquals(36, modelFixedLayoutFor("dmx1616p")!!.totalIn)
        // usb2d has a policy but no fixed layout, so the lookup gives null.
        assertNull(modelFixedLayoutFor("usb2d"))

        assertEquals(12, splitUsbChannelCount(20, 8))
        // A total of 4 against 8 yields 0, not a negative count.
        assertEquals(0, splitUsbChannelCount(4, 8))
    }
}
