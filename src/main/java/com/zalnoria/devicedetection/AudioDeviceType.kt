/*
 * Lists the output categories reported upward. Categories without details are singletons.
 * Bluetooth carries its title, address and subtype, and every USB identifier is nullable.
 */
package com.zalnoria.devicedetection

internal sealed interface AudioDeviceType {
    object WiredHeadphones: AudioDeviceType

    object Speakerphone: AudioDeviceType

    data class Bluetooth(
        val title: String,
        val address: String,
        val type: BluetoothDeviceType
    ): AudioDeviceType

    data class USB(
        val manufacturerName: String?,
        val productName: String?,
        val vendorId: Int?,
        val productId: Int?
    ) : AudioDeviceType

    object HDMI: AudioDeviceType

    object Casting: AudioDeviceType

    object Dock: AudioDeviceType
}
