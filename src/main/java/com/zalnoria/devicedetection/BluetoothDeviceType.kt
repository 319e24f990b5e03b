package com.zalnoria.devicedetection

import android.bluetooth.BluetoothClass

/**
 * The kind of a Bluetooth audio device, told from its class of device. The simple class name of
 * each case is what gets reported as "bluetoothDeviceType".
 */
internal sealed interface BluetoothDeviceType {
    object Headphones : BluetoothDeviceType

    object Headset : BluetoothDeviceType

    object Handsfree : BluetoothDeviceType

    object Speaker : BluetoothDeviceType

    object CarAudio : BluetoothDeviceType

    /**
     * raw is the device class, or null when it could not be read.
     */
    data class Unknown(val raw: Int?) : BluetoothDeviceType

    companion object {
        fun from(bluetoothClass: BluetoothClass?): BluetoothDeviceType =
            when (val raw = bluetoothClass?.deviceClass) {
                BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> Headphones
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> Headset
                BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> Handsfree
                BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> Speaker
                BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> CarAudio
                else -> Unknown(raw)
            }
    }
}
