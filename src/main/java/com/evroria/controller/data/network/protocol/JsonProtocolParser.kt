/*
 * Turns raw reply text from the device into typed results, returning null or false instead of
 * throwing when the text is not a JSON object. Each parse function first checks the "ops" field
 * against the expected value. Batch parsers also require "result" to equal "succ" and need both
 * idStart and idNext.
 */
package com.evroria.controller.data.network.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object JsonProtocolParser {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only replies whose ops is "iAmDigisyn" and that carry devId and ip are accepted. A missing
     * name falls back to devId, model to "unknown", port to 9995 and channel counts to 0.
     */
    fun parseDiscovery(raw: String): DiscoveryPacket? {
        val obj = toJsonObjectOrNull(raw) ?: return null
        if (string(obj, "ops") != "iAmDigisyn") return null
        val devId = string(obj, "devId") ?: return null
        val name = string(obj, "name") ?: devId
        val ip = string(obj, "ip") ?: return null
        val model = string(obj, "model") ?: "unknown"
        return DiscoveryPacket(
            devId = devId,
            name = name,
            ip = ip,
            model = model,
            port = intString(obj, "port") ?: 9995,
            chNumRx = intString(obj, "chNumRx") ?: 0,
            chNumTx = intString(obj, "chNumTx") ?: 0,
            phyChNumRx = intString(obj, "phyChNumRx") ?: 0,
            phyChNumTx = intString(obj, "phyChNumTx") ?: 0,
        )
    }

    /**
     * The arr field is read inside no try block, so a present but non-array arr fails outside the
     * null-return path.
     */
    fun parseBatchArray(raw: String, expectedOps: String): BatchArrayResponse? {
        val obj = toJsonObjectOrNull(raw) ?: return null
        if (string(obj, "ops") != expectedOps) return null
        if (string(obj, "result") != "succ") return null
        val idStart = intString(obj, "idStart") ?: return null
        val idNext = intString(obj, "idNext") ?: return null
        // JSON null entries are dropped by mapNotNull, so arr may be shorter than idNext minus
        // idStart.
        val values = obj["arr"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        return BatchArrayResponse(idStart = idStart, idNext = idNext, arr = values)
    }

    fun parseNameBatch(raw: String, expectedOps: String): NameBatchResponse? {
        val obj = toJsonObjectOrNull(raw) ?: return null
        if (string(obj, "ops") != expectedOps) return null
        if (string(obj, "result") != "succ") return null
        val idStart = intString(obj, "idStart") ?: return null
        val idNext = intString(obj, "idNext") ?: return null
        // Items lacking a numeric id or a name are skipped rather than failing the whole batch.
        val values = obj["arr"]?.jsonArray?.mapNotNull { element ->
            val item = element.jsonObject
            val id = intString(item, "id") ?: return@mapNotNull null
            val name = string(item, "name") ?: return@mapNotNull null
            NameEntry(id = id, name = name)
        }.orEmpty()
        return NameBatchResponse(idStart = idStart, idNext = idNext, arr = values)
    }

    /**
     * False covers both unparseable text and any result other than "succ".
     */
    fun parseResult(raw: String): Boolean {
        val obj = toJsonObjectOrNull(raw) ?: return false
        return string(obj, "result") == "succ"
    }

    private fun toJsonObjectOrNull(raw: String): JsonObject? = try {
        json.parseToJsonElement(raw).jsonObject
    } catch (_: Exception) {
        null
    }

    // A field holding an object or array reads as absent, as jsonPrimitive would throw on it.
    private fun string(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Accepts both a JSON number and a numeric string, so 9995 and "9995" give 9995; "12.0" gives
     * null.
     */
    private fun intString(obj: JsonObject, key: String): Int? = (obj[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
}
