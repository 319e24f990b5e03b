/*
 * Base for GAIA managers that fixes one vendor ID and builds outgoing packets in the shape the
 * current transport needs.
 */
package com.zalnoria.sdk.gaia;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

/**
 * Base class for all GAIA manager classes.
 */
abstract class AGaiaManager extends GaiaManager {

    /**
     * BR/EDR packets built here never carry a checksum; BLE packets take no checksum flag.
     */
    protected final boolean hasChecksum = false;
    protected int mVendor;

    AGaiaManager(int vendorID, int transport) {
        super(transport);
        mVendor = vendorID;
        showDebugLogs(false);
    }

    // Anything but BLE is BR/EDR
    GaiaPacket createPacket(int command) {
        // Only TRANSPORT_BLE yields a BLE packet; every other transport value yields a BR/EDR one.
        return getTransportType() == GAIA.TRANSPORT_BLE ? new GaiaPacketBLE(mVendor, command) : new GaiaPacketBREDR(mVendor, command, hasChecksum);
    }

    GaiaPacket createPacket(int command, byte[] payload) {
        return getTransportType() == GAIA.TRANSPORT_BLE ? new GaiaPacketBLE(mVendor, command, payload) : new GaiaPacketBREDR(mVendor, command, payload, hasChecksum);
    }
}
