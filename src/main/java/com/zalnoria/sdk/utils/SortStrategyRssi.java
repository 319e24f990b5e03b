/*
 * Orders headphones by ascending RSSI, so the weakest signal sorts first.
 */
package com.zalnoria.sdk.utils;

import com.zalnoria.sdk.ble.SoundIdHeadphones;

import java.util.Comparator;

/**
 * Sorts SoundIdHeadphones by RSSI value
 */
public class SortStrategyRssi implements Comparator<SoundIdHeadphones> {

    @Override
    public int compare(SoundIdHeadphones bleScanInfo, SoundIdHeadphones bleScanInfo1) {
        Integer rssi = bleScanInfo.getRssi();
        Integer rssi2 = bleScanInfo1.getRssi();
        // Equal readings return zero, keeping their order under a stable sort.
        return rssi.compareTo(rssi2);
    }
}
