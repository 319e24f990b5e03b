package com.zalnoria.sdk.eventbus;

/**
 * Integer tags for events. Link and peer state keys run from 8000 to 8016, operation keys from
 * 8100 to 8118.
 */
public interface SoundIdEventBusKeys {

    // Keys that events are tagged with.
    // Termination keys are added separately at the end.

    //Keep bluetooth and peer discovery related events first
    int NO_KEY = 0;
    int SOUNDID_BT_STATE_ON = 8000;
    int SOUNDID_BT_STATE_OFF = 8001;
    int SOUNDID_BT_READY_TO_USE = 8002;
    int SOUNDID_BT_NOT_AVAILABLE = 8003;
    int SOUNDID_BT_CONNECTION_ERROR = 8004;
    int SOUNDID_BT_PEER_DISCONNECTED = 8005;
    int SOUNDID_BT_PEER_CONNECTING = 8006;
    int SOUNDID_BT_PEER_CONNECTED = 8007;
    int SOUNDID_BT_PEER_CONNECTION_DROPPED = 8008;

    //Characteristic availability
    int SOUNDID_BT_PEER_READY_TO_GO = 8009;

    int BT_PEER_UNBOND = 8010;
    int SOUNDID_BT_SCAN_ON = 8011;
    int SOUNDID_BT_SCAN_OFF = 8012;
    /**
     * Despite its name, this value is below 9000, so it is not in the termination key range.
     */
    int BT_OPERATION_ON_TERMINATION = 8013;

    int SOUNDID_BT_BONDING_ERROR = 8014;

    //GAIA keys
    int SOUNDID_GAIA_CONNECTED = 8015;
    int SOUNDID_GAIA_DISCONNECTED = 8016;

    // Operations
    int SOUNDID_READ_DEVICE_NAME = 8100;
    int SOUNDID_WRITE_DEVICE_NAME = 8101;
    int SOUNDID_OPERATION_READ_PRODUCT_ID = 8102;
    int SOUNDID_OPERATION_READ_CAPABILITIES = 8103;
    int SOUNDID_OPERATION_READ_STATUS = 8104;
    int SOUNDID_OPERATION_WRITE_STATUS = 8105;
    int SOUNDID_OPERATION_NOTIFY_STATUS = 8106;
    int SOUNDID_OPERATION_READ_CURRENT_INDEX = 8107;
    int SOUNDID_OPERATION_WRITE_CURRENT_INDEX = 8108;
    int SOUNDID_OPERATION_NOTIFY_CURRENT_INDEX = 8109;
    int SOUNDID_OPERATION_WRITE_CURRENT_PROFILE_SLOT = 8110;
    int SOUNDID_OPERATION_WRITE_PROFILE_DATA = 8111;
    int SOUNDID_OPERATION_WRITE_PROFILE = 8112;
    int SOUNDID_OPERATION_READ_PROFILE = 8113;
    int SOUNDID_OPERATION_PROFILE_WRITE_STATUS = 8114;
    int SOUNDID_READ_DEVICE_FW_VERSION = 8115;
    int SOUNDID_READ_DEVICE_BATTERY_LEVEL = 8116;
    int SOUNDID_NOTIFY_DEVICE_BATTERY_LEVEL = 8117;

    int SOUNDID_NOTIFY_PROFILE_WRITE_STATUS = 8118;


    //Termination Key will be used to notify listeners that BT operation in no longer
    //required. These keys cannot be overlapped with any other Keys above
    int TERMINATION_KEY_FIRST = 9000;

    /**
     * The termination range is 9000 to 9999 inclusive, 1000 values. Every other key must stay
     * outside it so that a key in this range always means termination.
     */
    int TERMINATION_KEY_LAST = 9999;

}
