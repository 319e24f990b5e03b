/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.upgrade.data;

import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;

/** Why an upgrade failed: a GAIA status, or an error of the upgrade process. */
public class UpgradeFail {
    private final UpgradeErrorStatus mStatus;
    private final int mGaiaStatus;
    private final UpgradeError mError;

    public UpgradeFail(UpgradeErrorStatus status, int gaiaStatus, UpgradeError error) {
        mStatus = status;
        mGaiaStatus = gaiaStatus;
        mError = error;
    }

    public UpgradeErrorStatus getErrorStatus() {
        return mStatus;
    }

    public int getGaiaStatus() {
        return mGaiaStatus;
    }

    public UpgradeError getError() {
        return mError;
    }
}
