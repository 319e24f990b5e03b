package com.zalnoria.soundid.mobile.gaia;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

abstract class BaseGaiaManager extends GaiaManager {
    /**
     * BR/EDR packets are built without a checksum. BLE packets take no checksum flag.
     */
    private final boolean mHasChecksum = false; // Tells if the checksum is used or not
    /**
     * Every packet built by this manager carries the Qualcomm vendor id.
     */
    private final int mVendor = GAIA.VENDOR_QUALCOMM; // Vendor ID of the packet

    /**
     * Constructor of the class. Used by its subclasses.
     *
     * @param transport The transport used between the current device and the device connected to.
     */
    BaseGaiaManager(final int transport) {
        super(transport);
        // Library debug logging is off by default.
        showDebugLogs(false);
    }

    /**
     * Creates a GAIA packet without payload, according to the type of transport
     * used.
     *
     * @param command Type of the command.
     * @return The GAIA packet.
     */
    GaiaPacket createPacket(int command) {
        // Any transport but BLE yields a BR/EDR packet.
        return (getTransportType() == GAIA.TRANSPORT_BLE)
                ? new GaiaPacketBLE(mVendor, command)
                : new GaiaPacketBREDR(mVendor, command, mHasChecksum);
    }

    /**
     * Creates a GAIA packet with payload, according to the type of transport used.
     *
     * @param command Type of the command.
     * @param payload Payload of the command.
     * @return The GAIA packet.
     */
    GaiaPacket createPacket(int command, byte[] payload) {
        return (getTransportType() == GAIA.TRANSPORT_BLE)
                ? new GaiaPacketBLE(mVendor, command, payload)
                : new GaiaPacketBREDR(mVendor, command, payload, mHasChecksum);
    }
}
