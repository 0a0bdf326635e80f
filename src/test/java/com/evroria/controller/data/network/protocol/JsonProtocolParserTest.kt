/*
 * Checks JsonProtocolParser on raw text. A discovery packet needs ops iAmDigisyn, a devId and an
 * ip, and gets defaults for the rest. Batch and name pages need the requested ops and result succ.
 * parseResult is true only for an object whose result is succ.
 */
package com.evroria.controller.data.network.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonProtocolParserTest {
    @Test
    fun discoveryFillsDefaultsAndRejectsPacketsWithoutOpsIdOrIp() {
        // Only devId and ip are given: the name takes the devId, the model "unknown", the port
        // 9995, and the unparsable chNumRx becomes 0 like the absent counts.
        assertEquals(
            DiscoveryPacket("aio-1", "aio-1", "10.0.0.5", "unknown", 9995, 0, 0, 0, 0),
            JsonProtocolParser.parseDiscovery("""{"ops":"iAmDigisyn","devId":"aio-1","ip":"10.0.0.5","chNumRx":"x"}"""),
        )
        // Counts and port arrive as strings and are parsed; port 8999 overrides the default.
        assertEquals(
            DiscoveryPacket("d-2", "Desk", "10.0.0.6", "dmx0808", 8999, 8, 8, 12, 12),
            JsonProtocolParser.parseDiscovery(
                """{"ops":"iAmDigisyn","devId":"d-2","name":"Desk","ip":"10.0.0.6","model":"dmx0808","port":"8999","chNumRx":"8","chNumTx":"8","phyChNumRx":"12","phyChNumTx":"12"}""",
            ),
        )
        // Not JSON, a JSON array, another ops, no devId, no ip: each yields null.
        for (raw in listOf(
            "not json",
            """["iAmDigisyn"]""",
            """{"ops":"iAmOther","devId":"a-1","ip":"10.0.0.5"}""",
            """{"ops":"iAmDigisyn","ip":"10.0.0.5"}""",
            """{"ops":"iAmDigisyn","devId":"a-1"}""",
        )) {
            assertNull(raw, JsonProtocolParser.parseDiscovery(raw))
        }
    }

    @Test
    fun pagesNeedTheirOpsAndSuccAndNameEntriesNeedIdAndName() {
        val page = """{"ops":"getMuteBatchIn","result":"succ","idStart":"0","idNext":"2","arr":["1","0"]}"""
        assertEquals(BatchArrayResponse(0, 2, listOf("1", "0")), JsonProtocolParser.parseBatchArray(page, "getMuteBatchIn"))
        assertNull(JsonProtocolParser.parseBatchArray(page, "getMuteBatchOut"))
        assertNull(JsonProtocolParser.parseBatchArray(page.replace("succ", "fail"), "getMuteBatchIn"))

        // Entries lacking an id or name are skipped, leaving Vox and Keys; an idNext equal to
        // idStart is kept as sent.
        val names = """{"ops":"getAllChNameRx","result":"succ","idStart":"4","idNext":"4","arr":[{"id":"4","name":"Vox"},{"name":"No id"},{"id":"6"},{"id":"7","name":"Keys"}]}"""
        assertEquals(
            NameBatchResponse(4, 4, listOf(NameEntry(4, "Vox"), NameEntry(7, "Keys"))),
            JsonProtocolParser.parseNameBatch(names, "getAllChNameRx"),
        )
        assertNull(JsonProtocolParser.parseNameBatch(names, "getAllChNameTx"))
        assertNull(JsonProtocolParser.parseNameBatch(names.replace("succ", "busy"), "getAllChNameRx"))

        assertTrue(JsonProtocolParser.parseResult("""{"ops":"setMute","result":"succ"}"""))
        assertFalse(JsonProtocolParser.parseResult("""{"ops":"setMute","result":"fail"}"""))
        assertFalse(JsonProtocolParser.parseResult("succ"))
    }
}
