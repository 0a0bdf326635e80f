/*
 * Adapts the repository as a FlowCollector, so each collected DiscoveryPacket is upserted in
 * arrival order.
 */
package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.protocol.DiscoveryPacket
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryPacketCollector(
    private val repository: Aes67RepositoryImpl,
) : FlowCollector<DiscoveryPacket> {
    override suspend fun emit(value: DiscoveryPacket) {
        repository.upsertDiscovery(value)
    }
}
