/*
 * Works out which audio output is active and publishes it as a StateFlow. The constructor
 * registers a device callback on the main looper and takes a first reading, and each later add or
 * remove event takes another. A reading walks a fixed list of Android output kinds and maps the
 * first matching output to an AudioDeviceType. Bluetooth outputs get a device class through the
 * permission holder, and USB outputs get the USB manager's record. release must be called to
 * unregister the callback.
 */
package com.zalnoria.devicedetection

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the audio outputs and tells which one plays: the first kind in priority order that an
 * output matches, or null when none does.
 */
internal class AudioOutputManager(
    private val activity: Activity,
    private val bluetoothPermissionManager: BluetoothPermissionManager
) {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val state = MutableStateFlow<AudioDeviceType?>(null)
    /**
     * Read-only view of state: collectors see null until some output matches a kind, and null
     * again whenever none does.
     */
    val activeDevice: StateFlow<AudioDeviceType?> = state

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = refreshActiveDevice()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = refreshActiveDevice()
    }

    /**
     * The order settles ties. With a Bluetooth and a speaker output both present, Bluetooth wins
     * because it is checked first, and speakerphone is the last fallback.
     */
    private val priority = listOf(
        AndroidDeviceType.Bluetooth, AndroidDeviceType.USB, AndroidDeviceType.WiredHeadphones,
        AndroidDeviceType.HDMI, AndroidDeviceType.Casting, AndroidDeviceType.Dock,
        AndroidDeviceType.Speakerphone
    )

    init {
        // Events arrive on the main looper, so refreshActiveDevice runs there for them. The call
        // below fills state at once instead of waiting for a callback.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        refreshActiveDevice()
    }

    fun refreshActiveDevice() {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // For each kind in order, the first output it contains is mapped. firstNotNullOfOrNull
        // stops at the first kind that gives a value, so later kinds are not mapped, and an empty
        // device array sets null.
        state.value = priority.firstNotNullOfOrNull { kind ->
            outputs.firstOrNull { kind.contains(it) }?.let { toAudioDeviceType(kind, it) }
        }
    }

    fun release() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }

    private fun toAudioDeviceType(kind: AndroidDeviceType, device: AudioDeviceInfo): AudioDeviceType =
        when (kind) {
            // A missing product name becomes an empty string. The address also drives the device
            // class lookup.
            AndroidDeviceType.Bluetooth -> AudioDeviceType.Bluetooth(
                device.productName?.toString() ?: "", device.address, bluetoothType(device.address))
            AndroidDeviceType.USB -> usb(device)
            AndroidDeviceType.WiredHeadphones -> AudioDeviceType.WiredHeadphones
            AndroidDeviceType.HDMI -> AudioDeviceType.HDMI
            AndroidDeviceType.Casting -> AudioDeviceType.Casting
            AndroidDeviceType.Dock -> AudioDeviceType.Dock
            AndroidDeviceType.Speakerphone -> AudioDeviceType.Speakerphone
        }

    /**
     * The USB manager's record of the attached device with the output's product name gives its
     * names and ids; fields it lacks stay null.
     */
    private fun usb(device: AudioDeviceInfo): AudioDeviceType.USB {
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as? android.hardware.usb.UsbManager
        val productName = device.productName?.toString()
        // Matching is by product name only, so if two attached devices share a name, the first in
        // the map is taken. With no match, manufacturer and ids are null and the output's own name
        // is kept.
        val usbDevice = usbManager?.deviceList?.values?.firstOrNull { it.productName == productName }
        return AudioDeviceType.USB(usbDevice?.manufacturerName, usbDevice?.productName ?: productName,
            usbDevice?.vendorId, usbDevice?.productId)
    }

    private fun bluetoothType(address: String): BluetoothDeviceType {
        // The flag is what the permission manager last computed, so it changes only after
        // updatePermissions runs. Without it, and also with a null adapter, the result is Unknown
        // with no raw value.
        if (!bluetoothPermissionManager.hasPermission) return BluetoothDeviceType.Unknown(null)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return try {
            BluetoothDeviceType.from(adapter?.getRemoteDevice(address)?.bluetoothClass)
        } catch (e: IllegalArgumentException) {
            BluetoothDeviceType.Unknown(null)
        }
    }
}
