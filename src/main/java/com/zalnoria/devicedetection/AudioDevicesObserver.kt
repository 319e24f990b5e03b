/*
 * Forwards changes of the active audio output to native code. Construction connects an
 * AudioOutputManager to a BluetoothPermissionManager. Starting collects the manager's activeDevice
 * flow and flattens each value into a string map, which is stored in currentActiveDevice. It then
 * schedules a check on the main thread that hands the map to onActiveAudioDeviceChanged only if it
 * is still current. Start must not follow destroy, because it dereferences the manager with !!.
 */
package com.zalnoria.devicedetection

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioDevicesObserver(private val cppPtr: Long, private var appActivity: Activity) {
    private var nativePtr: Long = cppPtr
    private var activity: Activity = appActivity
    private var manager: AudioOutputManager? = null

    private var bluetoothPermissionManager: BluetoothPermissionManager? = null

    /**
     * Stopping cancels the work launched in this scope, and a later start launches it again.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Default)

    @JvmField
    internal var currentActiveDevice: HashMap <String, String> = hashMapOf()

    init {
        // The permission manager is created first because the output manager receives it.
        bluetoothPermissionManager = BluetoothPermissionManager(activity)
        manager = AudioOutputManager(activity, bluetoothPermissionManager!!)
    }

    fun startAudioDeviceObserver()
    {
        // Each call launches another collector, so calling start twice without a stop reports each
        // change twice.
        coroutineScope.launch {
            manager!!.activeDevice.collect { deviceType ->

                // Changes are debounced: a device is reported only if it is
                // still the active one a second after it was emitted.
                val audioDeviceInfo = hashMapOf("audioOutputDeviceType" to
                        (deviceType?.let { it::class.simpleName } ?: ""),
                    "bluetoothDeviceType" to "",
                    "bluetoothDeviceUniqueID" to "",
                    "bluetoothDeviceTitle" to "",
                    "usbVendorId" to "",
                    "usbProductId" to "",
                    "usbManufacturerName" to "",
                    "usbProductName" to "")

                if (deviceType is AudioDeviceType.Bluetooth) {
                    // An anonymous class has no simpleName, so the empty fallback is used. An
                    // Unknown type whose raw value is 5 becomes "Unknown (5)".
                    var bluetoothDeviceType = deviceType.type::class.simpleName ?: ""

                    if(deviceType.type is BluetoothDeviceType.Unknown) {
                        if (deviceType.type.raw != null)
                            bluetoothDeviceType += " (" + deviceType.type.raw.toString() + ")"
                    }

                    audioDeviceInfo["bluetoothDeviceType"] = bluetoothDeviceType
                    audioDeviceInfo["bluetoothDeviceUniqueID"] = deviceType.address
                    audioDeviceInfo["bluetoothDeviceTitle"] = deviceType.title
                } else if (deviceType is AudioDeviceType.USB)
                {
                    // A null USB field keeps its empty-string default, so the native side sees ""
                    // for both missing and empty values.
                    if (deviceType.manufacturerName != null)
                        audioDeviceInfo["usbManufacturerName"] = deviceType.manufacturerName.toString()

                    if (deviceType.productName != null)
                        audioDeviceInfo["usbProductName"] = deviceType.productName.toString()

                    if (deviceType.vendorId != null)
                        audioDeviceInfo["usbVendorId"] = deviceType.vendorId.toString()

                    if (deviceType.productId != null)
                        audioDeviceInfo["usbProductId"] = deviceType.productId.toString()
                }

                // The map is stored before the timer is launched, so every pending timer compares
                // against the newest emission.
                currentActiveDevice = audioDeviceInfo

                // This timer runs in coroutineScope, so stopping the observer cancels it. Going A,
                // B, then A again within a second reports A twice.
                coroutineScope.launch(Dispatchers.Main) {
                    delay(1000)
                    // == compares HashMap contents, not identity, so a later emission with
                    // identical fields still lets this timer report.
                    if(currentActiveDevice == audioDeviceInfo)
                        onActiveAudioDeviceChanged(audioDeviceInfo)
                }
            }
        }
    }

    fun stopAudioDeviceObserver()
    {
        coroutineScope.coroutineContext.cancelChildren()
    }

    fun refreshBtPermissionsAndActiveDevice()
    {
        // Permissions are updated first, so re-reading the active device sees the current
        // permission state.
        bluetoothPermissionManager?.updatePermissions()
        manager?.refreshActiveDevice()
    }

    fun destroy()
    {
        bluetoothPermissionManager = null
        // Collectors and timers are cancelled before release, so none keeps running against the
        // released manager.
        coroutineScope.coroutineContext.cancelChildren()
        manager?.release()
        manager = null
    }

    /**
     * Implemented in native code. Its JNI library must be loaded before the first report, or the
     * call throws UnsatisfiedLinkError.
     */
    external fun onActiveAudioDeviceChanged(deviceInfoMap: HashMap <String, String>)
}
