/*
 * Checks the exact JSON that CommandPayloads produces: every number as a string, batch entries
 * sorted by index whatever the map's order, mute as "1" or "0", and an idStart page request.
 */
package com.evroria.controller.data.network.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class CommandPayloadsTest {
    @Test
    fun numbersGoAsStringsIndicesSortedGainWithPointZeroMuteAsOneOrZero() {
        assertEquals(
            """{"ops":"setMute","inArr":[{"index":"0","val":"0"},{"index":"2","val":"1"}],"outArr":[]}""",
            CommandPayloads.setMute(inValues = mapOf(2 to true, 0 to false), outValues = emptyMap()),
        )
        assertEquals(
            """{"ops":"setGainDb","inArr":[],"outArr":[{"index":"1","val":"-6"},{"index":"3","val":"12"}]}""",
            CommandPayloads.setGainDb(inValues = emptyMap(), outValues = mapOf(3 to 12, 1 to -6)),
        )
        // The single-channel gain gets ".0" while the batch gains stay whole.
        assertEquals("""{"ops":"setPhyGainDbTx","id":"3","val":"-6.0"}""", CommandPayloads.setPhyGainDbTx(3, -6))
        assertEquals("""{"ops":"setPhyMuteRx","id":"1","val":"1"}""", CommandPayloads.setPhyMuteRx(1, true))
        assertEquals("""{"ops":"getAllPhyChNameTx","idStart":"12"}""", CommandPayloads.getAllPhyChNameTx(12))
    }
}
