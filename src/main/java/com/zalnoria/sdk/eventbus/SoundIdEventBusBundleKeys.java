/*
 * String keys under which SoundID event details are stored in an event's Bundle.
 */
package com.zalnoria.sdk.eventbus;

@SuppressWarnings("WeakerAccess")
public interface SoundIdEventBusBundleKeys {
    String PEER_MAC_ADDRESS = "PEER_MAC_ADDRESS";
    String SOUNDID_CHAR_UUID = "SOUNDID_CHARACTERISTIC_UUID";
    String ERROR_MESSAGE = "ERROR_MESSAGE";
    String SOUNDID_RESULT = "SOUNDID_RESULT";
    String SOUNDID_TERMINATION_KEY = "SOUNDID_TERMINATION_KEY";
}
