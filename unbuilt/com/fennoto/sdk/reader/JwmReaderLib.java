/*
 * A static facade with capitalized method names. Each method passes its arguments unchanged to the
 * matching ReaderNative method and returns its result. This gives callers one entry point for port
 * selection, SDK setup, card reading, writing and erasing, and beep control.
 */
package com.fennoto.sdk.reader;

import android.content.Context;

public class JwmReaderLib {
    public static void SetPortName(String comName) {
        ReaderNative.setPortName(comName);
    }

    public static void SetUsingOtg(Context mContext) {
        ReaderNative.setUsingOtg(mContext);
    }

    /**
     * The array reference is passed through as is, so whatever ReaderNative stores in it is
     * visible to the caller after return.
     */
    public static long ReadCardId(long[] aryCardNo) {
        return ReaderNative.readCardId(aryCardNo);
    }

    /**
     * The same pass-through of the caller's array applies here, with int elements instead of long.
     */
    public static long ReadKeyCard(int[] aryCardNo) {
        return ReaderNative.readKeyCard(aryCardNo);
    }

    public static long WriteKeyCard(String pSpwd) {
        return ReaderNative.writeKeyCard(pSpwd);
    }

    public static long BeepControl(int eTime) {
        return ReaderNative.beepControl(eTime);
    }

    public static long EraseKeyCard(int dId) {
        return ReaderNative.eraseKeyCard(dId);
    }

    public static void InitSdk(long key1, long key2, String sLicPath, String cLicPath, String serPort, short DevtypeNo) {
        ReaderNative.initSdk(key1, key2, sLicPath, cLicPath, serPort, DevtypeNo);
    }

    public static long ReadCardS70Record(short SectorNo, short RecordNo, short KType, byte[] sPwd) {
        return ReaderNative.readCardS70Record(SectorNo, RecordNo, KType, sPwd);
    }

    /**
     * The string from ReaderNative is returned without change.
     */
    public static String SelectSerialPort(int serPort) {
        return ReaderNative.selectSerialPort(serPort);
    }
}
