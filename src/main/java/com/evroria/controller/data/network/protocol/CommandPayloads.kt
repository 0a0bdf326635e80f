/*
 * Builds the JSON request strings sent to the device, each as a flat object whose "ops" field
 * names the command. Reads go through getBatch, which sends the op with a starting id. Bulk writes
 * send index/value object arrays for inputs and outputs. Single-channel writes go through
 * setPhySingle. Every number and boolean is sent as a JSON string, never as a JSON number or
 * literal.
 */
package com.evroria.controller.data.network.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object CommandPayloads {
    /**
     * Example: getBatch("getAllChNameRx", 0) yields {"ops":"getAllChNameRx","idStart":"0"}.
     */
    fun getBatch(op: String, idStart: Int): String = buildJsonObject {
        put("ops", op)
        put("idStart", idStart.toString())
    }.toString()

    /**
     * Either map may be empty, which sends an empty array for that side rather than omitting the
     * field.
     */
    fun setMute(inValues: Map<Int, Boolean>, outValues: Map<Int, Boolean>): String = buildJsonObject {
        put("ops", "setMute")
        put("inArr", indexedBoolArray(inValues))
        put("outArr", indexedBoolArray(outValues))
    }.toString()

    fun setGainDb(inValues: Map<Int, Int>, outValues: Map<Int, Int>): String = buildJsonObject {
        put("ops", "setGainDb")
        put("inArr", indexedIntArray(inValues))
        put("outArr", indexedIntArray(outValues))
    }.toString()

    fun getAllChNameRx(idStart: Int): String = getBatch("getAllChNameRx", idStart)
    fun getAllChNameTx(idStart: Int): String = getBatch("getAllChNameTx", idStart)
    fun getAllPhyChNameRx(idStart: Int): String = getBatch("getAllPhyChNameRx", idStart)
    fun getAllPhyChNameTx(idStart: Int): String = getBatch("getAllPhyChNameTx", idStart)
    fun getAllPhyGainDbRx(idStart: Int): String = getBatch("getAllPhyGainDbRx", idStart)
    fun getAllPhyGainDbTx(idStart: Int): String = getBatch("getAllPhyGainDbTx", idStart)
    fun getAllPhyMuteRx(idStart: Int): String = getBatch("getAllPhyMuteRx", idStart)
    fun getAllPhyMuteTx(idStart: Int): String = getBatch("getAllPhyMuteTx", idStart)

    /**
     * Gain is whole decibels sent with a ".0" suffix, so -6 is sent as "-6.0".
     */
    fun setPhyGainDbRx(id: Int, valueDb: Int): String = setPhySingle("setPhyGainDbRx", id, valueDb.toString() + ".0")
    fun setPhyGainDbTx(id: Int, valueDb: Int): String = setPhySingle("setPhyGainDbTx", id, valueDb.toString() + ".0")
    /**
     * Mute is encoded as "1" for muted and "0" for unmuted, matching the bulk setMute encoding.
     */
    fun setPhyMuteRx(id: Int, muted: Boolean): String = setPhySingle("setPhyMuteRx", id, if (muted) "1" else "0")
    fun setPhyMuteTx(id: Int, muted: Boolean): String = setPhySingle("setPhyMuteTx", id, if (muted) "1" else "0")

    /**
     * Entries are emitted in ascending index order whatever the map's own order. For example, {3
     * to true, 1 to false} becomes [{"index":"1","val":"0"},{"index":"3","val":"1"}].
     */
    private fun indexedBoolArray(values: Map<Int, Boolean>): JsonArray = buildJsonArray {
        values.toSortedMap().forEach { (idx, value) ->
            add(
                buildJsonObject {
                    put("index", idx.toString())
                    put("val", if (value) "1" else "0")
                },
            )
        }
    }

    /**
     * Same ordering and shape as indexedBoolArray, with the integer value written as a decimal
     * string.
     */
    private fun indexedIntArray(values: Map<Int, Int>): JsonArray = buildJsonArray {
        values.toSortedMap().forEach { (idx, value) ->
            add(
                buildJsonObject {
                    put("index", idx.toString())
                    put("val", value.toString())
                },
            )
        }
    }

    /**
     * The channel id is written as a string under "id", unlike the bulk forms, which use "index".
     */
    private fun setPhySingle(op: String, id: Int, value: String): String = buildJsonObject {
        put("ops", op)
        put("id", id.toString())
        put("val", value)
    }.toString()
}
