/*
 * Holds settings shared across the whole process: the current BleReader, a feature bitmask and
 * several mode flags. Each feature check pairs a platform test with one bit of featureMask, and
 * the feature counts as on only when both pass. For NFC the platform test is that an NFC adapter
 * exists; for BLE it is that the system reports Bluetooth LE.
 */
package com.fennoto.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;

public class DeviceFeatures {
    public static BleReader reader;

    public static final int FLAG_BIT_1 = 1;
    public static final int FLAG_BIT_2 = 2;
    public static final int FLAG_BIT_4 = 4;
    public static final int FLAG_NFC_A = 8;
    public static final int FLAG_BLE = 16;
    /**
     * 0x50 is 80, which is FLAG_NFC_B (64) plus FLAG_BLE (16). By default the NFC-B and BLE checks
     * can pass, while the NFC-A and NFC-C checks always return false.
     */
    static int featureMask = 0x50;
    public static final boolean DEBUG_ENABLED = false;
    public static final int FLAG_BIT_32 = 32;
    public static final int FLAG_NFC_B = 64;
    public static final int FLAG_NFC_C = 128;

    public static int stateMode = 2;
    public static boolean nfcEnabled = true;
    public static boolean bleSupported = false;
    public static boolean autoScanEnabled = true;
    public static boolean keepAliveEnabled = false;
    public static boolean autoRetryEnabled = true;

    /**
     * The body is empty, so its arguments are discarded and nothing is logged.
     */
    public static void logDebug(String tag, String msg) {
    }

    public static boolean isLegacyAndroid() {
        // True on Android 6.0 (API 23) and every earlier release.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    public static final int STEP_WAKE = 0x74;

    public static boolean isNfcFeatureEnabled(Context ctx) {
        return NfcAdapter.getDefaultAdapter(ctx) != null && (featureMask & FLAG_NFC_A) != 0;
    }


    public static boolean isAnyNfcFeatureEnabled(Context ctx) {
        // Under the default mask this is true whenever an NFC adapter exists, because FLAG_NFC_B
        // is set.
        return (isNfcBFeatureEnabled(ctx) || isNfcCFeatureEnabled(ctx));
    }


    public static final int STEP_SCAN = 0x60;

    public static boolean isNfcCFeatureEnabled(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null && (featureMask & FLAG_NFC_C) != 0;
    }
    public static final int STEP_DELAY = 0x28;


    public static boolean isNfcBFeatureEnabled(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null && (featureMask & FLAG_NFC_B) != 0;
    }

    public static boolean isBleFeatureEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && (featureMask & FLAG_BLE) != 0;
    }
}
