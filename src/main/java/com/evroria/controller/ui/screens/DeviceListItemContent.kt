/*
 * Draws a header block: a "DEVICES FOUND" title over a row of two disabled chips that show the
 * online and offline counts from a shared DeviceListUiState. The class holds the State object
 * rather than a snapshot, and the counts are read only inside the two private label composables.
 * Each label therefore picks up the current value when it composes.
 */
package com.evroria.controller.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evroria.controller.ui.theme.offline
import com.evroria.controller.ui.theme.offlineDecor
import com.evroria.controller.ui.theme.online
import com.evroria.controller.ui.viewmodel.DeviceListUiState

internal class DeviceListItemContent(
    private val state: State<DeviceListUiState>,
)
{
    // Takes the lazy item scope as its argument, so an item calls it as invoke(this).
    @Composable
    fun invoke(itemScope: LazyItemScope)
    {
        // The column fills the width with 16 dp side padding and stacks the title above the chip
        // row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            Text(
                "DEVICES FOUND",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // The row sits 8 dp below the title and keeps the chips 8 dp apart. It aligns them at
            // the top so chips of different heights line up.
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled chips serve as read-only status badges.
                AssistChip(
                    onClick = {},
                    enabled = false,
                    label = { OnlineChipLabel(state) },
                    colors = AssistChipDefaults.assistChipColors(
                        disabledContainerColor = online.copy(alpha = 0.2f),
                        disabledLabelColor = online,
                    ),
                )
                // This chip has the same badge style as the online one, but its container uses the
                // separate offlineDecor colour rather than a 20% alpha copy of the label colour.
                AssistChip(
                    onClick = {},
                    enabled = false,
                    label = { OfflineChipLabel(state) },
                    colors = AssistChipDefaults.assistChipColors(
                        disabledContainerColor = offlineDecor,
                        disabledLabelColor = offline,
                    ),
                )
            }
        }
    }
}

/**
 * state.value is read inside this composable, so the count is taken when this label composes; for
 * example, onlineCount 3 renders "3 ONLINE".
 */
@Composable
private fun OnlineChipLabel(state: State<DeviceListUiState>) {
    Text("${state.value.onlineCount} ONLINE")
}

/**
 * This mirrors OnlineChipLabel; for example, offlineCount 0 renders "0 OFFLINE".
 */
@Composable
private fun OfflineChipLabel(state: State<DeviceListUiState>) {
    Text("${state.value.offlineCount} OFFLINE")
}
