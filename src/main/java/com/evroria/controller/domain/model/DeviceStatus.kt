/*
 * Device status with exactly two values, Online and Offline, so checks are binary.
 */
package com.evroria.controller.domain.model

enum class DeviceStatus { Online, Offline }
