/*
 * Sorts an Android AudioDeviceInfo into an output category by checking its platform type code
 * against a list kept by each category object. Casting also rejects one address. Each object
 * builds its list once, on first use. Codes from newer releases are added only when the running
 * SDK is S or later, so on older releases the same category matches fewer device types.
 */
package com.zalnoria.devicedetection

import android.media.AudioDeviceInfo
import android.os.Build

internal sealed interface AndroidDeviceType {
    fun contains(device: AudioDeviceInfo): Boolean

    object Bluetooth : AndroidDeviceType {
        private val types = buildList {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            // The BLE headset and speaker constants are referenced only from S onward. On older
            // releases a BLE output falls outside this category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }

    object Casting : AndroidDeviceType {
        /**
         * Unlike the other lists, this one is not private, so code outside the object can read it.
         */
        val types = buildList {
            // From S onward casting is matched by the remote submix type. Below S a raw integer
            // code is matched instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_REMOTE_SUBMIX)
            } else {
                add(10001)
            }
        }

        override fun contains(device: AudioDeviceInfo): Boolean {
            // A matching device with the address "0" is not treated as casting.
            return device.type in types && device.address != "0"
        }
    }

    object HDMI : AndroidDeviceType {
        private val types = buildList {
            add(AudioDeviceInfo.TYPE_HDMI)
            add(AudioDeviceInfo.TYPE_HDMI_ARC)
            // eARC is checked only from S onward. Below S only plain HDMI and HDMI ARC match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_HDMI_EARC)
            }
        }

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }

    object Dock : AndroidDeviceType {
        private val types = listOf(
            AudioDeviceInfo.TYPE_DOCK
        )

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }

    object USB : AndroidDeviceType {
        private val types = listOf(
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY
        )

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }

    object WiredHeadphones : AndroidDeviceType {
        /**
         * Analog and digital line outputs, aux line and bus are grouped here with headphones and
         * headsets, so any of them is reported as wired headphones.
         */
        private val types = listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_BUS
        )

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }

    object Speakerphone : AndroidDeviceType {
        /**
         * Only the built-in speaker type matches. The built-in earpiece is not listed, so it
         * matches no category here.
         */
        private val types = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

        override fun contains(device: AudioDeviceInfo): Boolean {
            return device.type in types
        }
    }
}
