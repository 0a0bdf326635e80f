/*
 * Draws one device as a card with a header (name, IP, online status, device-wide mute button,
 * expand arrow) and, when it is online and expanded, a list of sections made of channel rows that
 * each have mute, step and slider controls for a level in dB. DeviceCard works out the offline
 * flag and the mute state from the Device and passes them down. Every change leaves through
 * callbacks keyed by section id and channel id, so the card keeps no device state of its own. Only
 * ChannelRow holds local state: a slider value that follows channel.levelDb except while a drag is
 * in progress. deviceMuteState counts muted channels across all sections to choose Normal, Partial
 * or Full, and that choice sets the card colors and the device button icon.
 */
package com.evroria.controller.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceStatus
import com.evroria.controller.ui.theme.muteAlert
import com.evroria.controller.ui.theme.muteFull
import com.evroria.controller.ui.theme.muteNormal
import com.evroria.controller.ui.theme.offline
import com.evroria.controller.ui.theme.offlineDecor
import com.evroria.controller.ui.theme.online

/**
 * Renders a single device from the given model and sends user actions out as callbacks. The ids
 * that onToggleMute and onVolumeChange receive are added here, so ChannelRow never sees section or
 * channel ids.
 */
@Composable
fun DeviceCard(
    device: Device,
    onToggleExpand: () -> Unit,
    onToggleDeviceMuteAll: () -> Unit,
    onToggleMute: (String, String) -> Unit,
    onVolumeChange: (String, String, Int) -> Unit,
) {
    val offline = device.status == DeviceStatus.Offline
    // This is recomputed on each recomposition by walking every channel of every section.
    val muteState = deviceMuteState(device)
    val showFullMutedState = muteState == DeviceMuteState.Full
    // The branch order gives offline priority over full mute: a device that is offline and fully
    // muted gets surfaceVariant, not errorContainer.
    val containerColor = when {
        offline -> MaterialTheme.colorScheme.surfaceVariant
        showFullMutedState -> MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.surface
    }

    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = containerColor),
    ) {
        // The red overlay depends only on showFullMutedState, so it is drawn over whichever
        // container color was picked, including the offline one.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (showFullMutedState) {
                        MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
                    } else {
                        Color.Transparent
                    },
                )
                .padding(14.dp),
        ) {
            DeviceHeader(
                device = device,
                isOffline = offline,
                muteState = muteState,
                onToggleExpand = onToggleExpand,
                onToggleDeviceMuteAll = onToggleDeviceMuteAll,
            )

            // All three conditions must hold. An expanded device that goes offline hides its
            // sections but keeps its expanded flag, and an online device with no sections shows
            // only the header.
            if (!offline && device.expanded && device.sections.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // A divider comes before every section, the first one too, so the first section is
                // also set apart from the header.
                device.sections.forEachIndexed { index, section ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Text(
                        text = section.title,
                        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Rows are enabled unless all three hold: full mute, the device mute button
                    // shown, and the device controllable. For example, a fully muted device with
                    // showDeviceMuteButton false leaves its rows enabled.
                    section.channels.forEach { channel ->
                        ChannelRow(
                            channel = channel,
                            // A full mute locks the rows only while the device button can undo it.
                            enabled = !showFullMutedState || !device.showDeviceMuteButton || !device.controllable,
                            onToggleMute = {
                                onToggleMute(section.id, channel.id)
                            },
                            onVolumeChange = { value ->
                                onVolumeChange(section.id, channel.id, value)
                            },
                        )
                    }
                    // The gap goes only between sections, so nothing is added after the last one.
                    if (index != device.sections.lastIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Builds the top row of the card. Tapping the row toggles expansion, and the trailing controls
 * depend on the device flags and the computed mute state.
 */
@Composable
private fun DeviceHeader(
    device: Device,
    isOffline: Boolean,
    muteState: DeviceMuteState,
    onToggleExpand: () -> Unit,
    onToggleDeviceMuteAll: () -> Unit,
) {
    // The row is clickable only under the same condition that shows the arrow further down, so a
    // row with no arrow ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isOffline && device.expandable, onClick = onToggleExpand),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = device.name,
                style = MaterialTheme.typography.titleLarge,
                textDecoration = if (isOffline) TextDecoration.LineThrough else TextDecoration.None,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = device.ip,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The chip is disabled and has an empty onClick, so it is only a marker. Its
                // colors are given as disabled colors so the offline theme colors apply instead of
                // the default greyed-out look.
                if (isOffline) {
                    AssistChip(
                        onClick = {},
                        enabled = false,
                        label = { Text(text = "OFFLINE", color = offline) },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Info,
                                contentDescription = null,
                                tint = offline,
                            )
                        },
                        colors = AssistChipDefaults.assistChipColors(
                            disabledContainerColor = offlineDecor,
                            disabledLabelColor = offline,
                            disabledLeadingIconContentColor = offline,
                        ),
                    )
                } else {
                    Text(
                        text = "ONLINE",
                        color = online,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Whether the button appears depends only on this flag, so it still shows on an
            // offline device but cannot be pressed there.
            if (device.showDeviceMuteButton) {
                // Partial and Normal use the same tint, and the icon also changes only at Full, so
                // a partly muted device looks the same as an unmuted one.
                val muteButtonColor = when (muteState) {
                    DeviceMuteState.Full -> muteFull
                    DeviceMuteState.Partial -> muteNormal
                    DeviceMuteState.Normal -> muteNormal
                }
                FilledTonalIconButton(
                    onClick = onToggleDeviceMuteAll,
                    enabled = !isOffline && device.controllable,
                ) {
                    Icon(
                        imageVector = if (muteState == DeviceMuteState.Full) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp,
                        contentDescription = "Device mute status",
                        tint = muteButtonColor,
                    )
                }
            }

            // The arrow reflects the current expanded flag and uses the same condition as the
            // row's clickable.
            if (!isOffline && device.expandable) {
                Icon(
                    imageVector = if (device.expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                    contentDescription = if (device.expanded) "Collapse device" else "Expand device",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Renders one channel with a mute toggle, down and up buttons, a slider from -60 to 12 dB and a
 * value label. When a drag ends or a step button is pressed, onVolumeChange receives a whole
 * number in that range.
 */
@Composable
private fun ChannelRow(
    channel: Channel,
    enabled: Boolean,
    onToggleMute: () -> Unit,
    onVolumeChange: (Int) -> Unit,
) {
    val isMuted = channel.muted
    val mutedTint = if (isMuted) muteAlert else MaterialTheme.colorScheme.primary
    // Both state values are keyed to channel.id, so if this slot shows a different channel its
    // slider state starts again from that channel's level.
    var isDragging by remember(channel.id) { mutableStateOf(false) }
    var sliderValue by remember(channel.id) { mutableFloatStateOf(channel.levelDb.toFloat()) }
    // Follow external volume updates unless the user is dragging the slider.
    LaunchedEffect(channel.levelDb, isDragging) {
        if (!isDragging) {
            // This also runs when isDragging turns false, which copies the model level back over
            // the local slider value.
            sliderValue = channel.levelDb.toFloat()
        }
    }
    // toInt truncates toward zero, so a slider value of -3.7 shows as -3. The clamp handles a
    // levelDb outside the slider range: a level of 20 shows as 12.
    val displayedVolume = sliderValue.toInt().coerceIn(-60, 12)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = channel.name,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mute button follows only the row's enabled flag, so a muted channel can still be
            // unmuted even though its step buttons are disabled.
            FilledTonalIconButton(
                onClick = onToggleMute,
                enabled = enabled,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = if (isMuted) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp,
                    contentDescription = "Mute channel ${channel.name}",
                    tint = mutedTint,
                )
            }

            // The step starts from the shown integer, not the raw slider value: -3.7 shows -3 and
            // steps down to -4. At -60 the clamp keeps the result at -60, and onVolumeChange(-60)
            // is still called.
            FilledTonalIconButton(
                onClick = {
                    val nextVolume = (displayedVolume - 1).coerceIn(-60, 12)
                    sliderValue = nextVolume.toFloat()
                    isDragging = false
                    onVolumeChange(nextVolume)
                },
                enabled = enabled && !isMuted,
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Remove,
                    contentDescription = "Decrease ${channel.name}",
                )
            }

            // onValueChange updates only local state, and onVolumeChange fires once in
            // onValueChangeFinished, so a drag sends one value instead of one value per move.
            // Unlike the step buttons, the slider stays enabled while the channel is muted.
            Slider(
                value = sliderValue,
                onValueChange = { value ->
                    isDragging = true
                    sliderValue = value
                },
                valueRange = -60f..12f,
                enabled = enabled,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp)
                    .height(60.dp)
                    .padding(vertical = 10.dp),
                onValueChangeFinished = {
                    isDragging = false
                    onVolumeChange(sliderValue.toInt().coerceIn(-60, 12))
                },
                colors = SliderDefaults.colors(
                    thumbColor = mutedTint,
                    activeTrackColor = mutedTint,
                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )

            // This mirrors the down button. Stepping from 12 stays at 12, and from -3.7, which
            // shows -3, it goes to -2.
            FilledTonalIconButton(
                onClick = {
                    val nextVolume = (displayedVolume + 1).coerceIn(-60, 12)
                    sliderValue = nextVolume.toFloat()
                    isDragging = false
                    onVolumeChange(nextVolume)
                },
                enabled = enabled && !isMuted,
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = "Increase ${channel.name}",
                )
            }

            // The fixed width keeps the slider's share of the row the same whether the label reads
            // MUTED or a value such as -60 dB.
            Text(
                text = if (isMuted) "MUTED" else "$displayedVolume dB",
                style = MaterialTheme.typography.labelLarge,
                color = if (isMuted) muteAlert else MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.width(64.dp),
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Counts muted channels across all sections. For example, 0 of 5 muted gives Normal, 3 of 5 gives
 * Partial, and 5 of 5 gives Full.
 */
private fun deviceMuteState(device: Device): DeviceMuteState {
    val channels = device.sections.flatMap { it.channels }
    // A device with no channels returns Normal at once, so it is never shown as fully muted.
    if (channels.isEmpty()) return DeviceMuteState.Normal

    val mutedCount = channels.count { it.muted }
    return when (mutedCount) {
        0 -> DeviceMuteState.Normal
        // This branch compares against the total channel count. Because the 0 branch is checked
        // first and the empty case has already returned, a count of zero can never match here.
        channels.size -> DeviceMuteState.Full
        else -> DeviceMuteState.Partial
    }
}
