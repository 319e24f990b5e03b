/*
 * Holds whether Bluetooth connect access is granted. Below API 31 the flag is always true; from
 * API 31 it mirrors the runtime check. The flag is set at construction and changes only when
 * updatePermissions is called again.
 */
package com.zalnoria.devicedetection

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/**
 * Knows whether the app may read connected Bluetooth devices (BLUETOOTH_CONNECT from API 31).
 */
internal class BluetoothPermissionManager(private val activity: Activity) {
    var hasPermission: Boolean = false
        private set

    init {
        updatePermissions()
    }

    fun updatePermissions() {
        hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }
}
