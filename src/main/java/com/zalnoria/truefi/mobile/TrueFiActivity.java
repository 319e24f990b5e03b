/*
 * Loads the TrueFi native library when the class is first initialised.
 */
package com.zalnoria.truefi.mobile;

public class TrueFiActivity extends BaseActivity {
    static {
        System.loadLibrary("TrueFi");
    }
}
