/*
 * Opens a door lock over NFC or Bluetooth LE and reports each outcome through callbacks as a
 * status code plus a message. initSdk sets up NFC foreground dispatch and the BLE reader according
 * to the DeviceFeatures flags, and onResume/onPause turn tag dispatch on and off. For NFC,
 * nfcOpenDoorWithQrKeyData pulls a 48-byte key out of a QR hex string, and the next tag intent
 * either writes that key to the tag as an NDEF text record or reads and checks lock data from it.
 * For Bluetooth, openDoorWithQrKeyData checks its inputs and starts scanning, and onScanSuccess
 * starts the connect task. Outgoing commands are framed by sendBluetoothCommand, and
 * parseBluetoothReply reads the replies into openStatus, bluetoothMessage and doorIndex, which are
 * shared with the helper tasks that run on their own threads.
 */
package com.fennoto.sdk;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class JwmSdkActivity extends AppCompatActivity {
    private static final String TAG = JwmSdkActivity.class.getSimpleName();
    protected Tag tag;
    protected AlertDialog.Builder dialogBuilder = null;
    NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    private String qrData;
    private String keyData;
    private String shortKeyData;
    private String endTime;
    private String startTime;

    private String bleRemoteName;
    private int timeType;
    /**
     * Stays -1 until parseBluetoothReply accepts a success frame and rebuilds the door index from
     * bytes 29 to 31 of that frame.
     */
    public int doorIndex = -1;

    private int maxAttempts = 4;
    int openTimeout;

    static {
        // Runs once, when the class is first initialized; if the native library cannot be loaded,
        // the class fails to load with UnsatisfiedLinkError.
        System.loadLibrary("Lock");
    }

    boolean packetPending = false;
    boolean keyChecked = false;
    /**
     * Static, so every instance of this activity shares one tap-rate window through isTooFast.
     */
    private static long lastTapTime;
    private static final int MSG_SCAN = 8193;
    private static final int MSG_OPEN = 8194;
    private static final int MSG_RESULT = 8195;
    private static final int MSG_TIMEOUT = 8196;
    private static final int MSG_FINISH = 8197;
    private static final int MSG_ERROR = 8198;
    Handler callbackHandler = null;
    private long lastOpenTime = 0;
    boolean openRequested = false;

    /**
     * The handler holds this activity so reader events can update the fields below.
     */
    public ReaderEventListener stateListener = new ReaderEventHandler(this);

    OpenDoorResultCallBack openDoorCallback = null;
    private OpenDoorResultCallBack nfcCallback = null;
    Handler timerHandler = null;
    BleScanResultCallBack bleScanCallback = null;
    /**
     * setBleScanning(true) posts this task after BleReader.wakeDelayMillis, and
     * setBleScanning(false) removes it, so it only fires if scanning is not stopped first.
     */
    Runnable timeoutTask = new ScanCycleTask(this);

    /**
     * NFC is set up first, and a nonzero NFC code is returned at once, so Bluetooth is not set up
     * in that case. The result is 0 when neither feature is enabled or when every enabled part
     * succeeds.
     */
    protected int initSdk(Context appContext) {
        int result = 0;
        if (DeviceFeatures.isNfcFeatureEnabled(appContext) || DeviceFeatures.isAnyNfcFeatureEnabled(appContext)) {
            result = initNfc();
            if (result != 0) {
                return result;
            }
        }

        if (DeviceFeatures.isBleFeatureEnabled(appContext)) {
            result = initBluetooth();
        }
        return result;
    }

    /**
     * The only failure is a device without an NFC adapter. The pending intent targets this same
     * activity class with SINGLE_TOP, so a tag scanned while it is on top arrives through
     * onNewIntent instead of a new instance.
     */
    private int initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            return -2147479551;
        }
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The three discovery filters are built only when the plain NFC flag is on; otherwise
        // intentFilters keeps its earlier value, which is null on the first call.
        if (DeviceFeatures.isNfcFeatureEnabled(this))  {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    filter,
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        }
        this.techLists = new String[][]{};
        return 0;
    }

    /**
     * The reader is built on the application context and kept in the static DeviceFeatures.reader,
     * so it outlives this activity. It is assigned before the availability checks, so it stays set
     * even when this returns the error code.
     */
    private int initBluetooth() {
        DeviceFeatures.reader = BleReader.create(this.getApplicationContext());
        if (!DeviceFeatures.isBleFeatureEnabled(this) || !DeviceFeatures.reader.isAvailable() || !DeviceFeatures.reader.isEnabled()) {
            return -2147483641;
        }
        if (!DeviceFeatures.reader.isStarted()) {
            DeviceFeatures.reader.start();
        }
        // In reader mode 1 the scan results arrive through BleScanListener, which leads to
        // onScanSuccess.
        if (1 == BleReader.readerMode) {
            DeviceFeatures.reader.setScanListener(new BleScanListener(this));
        }
        // With keep-alive on, scanning starts right after setup instead of waiting for
        // openDoorWithQrKeyData.
        if (DeviceFeatures.keepAliveEnabled) {
            this.setBleScanning(true);
        }
        return 0;
    }

    void clearScanResult() {
        scanAddress = "";
    }

    // Called once the scan has found the lock: stops scanning and starts the open sequence.
    void onScanSuccess(String address) {
        scanFinished = true;
        scanAddress = address;
        setBleScanning(false);
        bleOpened = true;
        if (bleScanCallback != null) {
            bleScanCallback.OnScanResult(0, "Bluetooth scan success", bleBroadcastName);
        }
        // Presets the timeout status before the connect task starts. This value is the result
        // unless a reply handled by parseBluetoothReply overwrites openStatus.
        openStatus = -2147483639;
        bluetoothMessage = "Bluetooth open timeout, finish scan";
        new Thread(new ConnectTask(this)).start();
    }

    /**
     * Used in NFC mode C. It does nothing until nfcOpenDoorWithQrKeyData has stored keyData. The
     * text is the fixed 9-character prefix followed by the key, uppercased; a 96-character key
     * gives a 105-character record. Only success or failure goes to sdkSession, and writeNdefToTag
     * leaves the exact reason in nfcStatus.
     */
    private void handleTagDiscovered(Intent intent) {
        if (StringUtil.isBlank(this.keyData)) {
            return;
        }
        String content = ("DD" + ":31" + "0001" + this.keyData).toUpperCase();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] { createTextRecord(content)});
        boolean isSuccess = this.writeNdefToTag(ndefMessage, tag);
        if (isSuccess) {
            sdkSession.notifyResult(true);
        } else {
            sdkSession.notifyResult(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DeviceFeatures.isNfcCFeatureEnabled(this)) {
            handleTagDiscovered(intent);
        } else if (DeviceFeatures.isNfcBFeatureEnabled(this)) {
            handleNfcIntent(intent);
        }
    }

    /**
     * Acts only on NDEF_DISCOVERED intents and looks at just the first record of the first
     * message. Each path ends in exactly one nfcCallback call, with the data argument set only on
     * success.
     */
    private void handleNfcIntent(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            NdefMessage[] messages = null;
            int length = 0;
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                    length += messages[i].toByteArray().length;
                }
            }
            if (messages != null) {
                try {
                    // An intent that carries an empty message array makes this index throw, and
                    // that exception is reported through the generic exception status below.
                    NdefMessage ndefMsg = messages[0];
                    NdefRecord record = ndefMsg.getRecords()[0];
                    String readText = parseTextRecord(record);
                    if (StringUtil.isBlank(readText)) {
                        this.nfcStatus = -2147483644;
                        this.resultMessage = "门锁数据为空";
                        if (this.nfcCallback != null) {
                            this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, "");
                        }
                        return;
                    }
                    // The expected text is "DZF_L:" followed by hex data. Only the first two
                    // colon-separated fields are checked, but the whole text is kept on success.
                    // For example, "DZF_L:00112233445566778899AABB" splits into two parts and
                    // passes this check.
                    String[] parts = readText.split(":");
                    if (parts.length < 2 || !"DZF_L".equalsIgnoreCase(parts[0]) || StringUtil.isBlank(parts[1])) {
                        this.nfcStatus = -2147483644;
                        this.resultMessage = "非法门锁数据";
                        if (this.nfcCallback != null) {
                            this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, "");
                        }
                        return;
                    }
                    // The decoded second field must give at least 12 bytes, or the data counts as
                    // invalid.
                    if (AsciiDecoder.hexToBytes(parts[1]).length < 12) {
                        this.nfcStatus = -2147483644;
                        this.resultMessage = "无效门锁数据";
                        if (this.nfcCallback != null) {
                            this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, "");
                        }
                        return;
                    }
                    // The rate check runs only after the data has passed validation, so rejected
                    // reads do not move the tap window. A valid read within 3000 ms of the
                    // previous checked read is refused.
                    if (JwmSdkActivity.isTooFast(3000L)) {
                        this.nfcStatus = -2147483643;
                        this.resultMessage = "操作太快";
                        if (this.nfcCallback != null) {
                            this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, "");
                        }
                        return;
                    }
                    this.nfcReadData = readText;
                    this.nfcStatus = 0;
                    this.resultMessage = "NFC读取成功";
                    if (this.nfcCallback != null) {
                        this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, this.nfcReadData);
                    }

                } catch (Exception ex) {
                    this.nfcStatus = -2147479549;
                    this.resultMessage = "NFC操作异常";
                    if (this.nfcCallback != null) {
                        this.nfcCallback.OnOpenDoorResult(this.nfcStatus, this.resultMessage, "");
                    }
                }
            }
        }
    }

    /**
     * Ndef is tried first: the tag must be writable and have room for the whole serialized message
     * before the write. An unformatted tag goes through NdefFormatable, which formats the tag and
     * writes the message in one step. The method returns true only after a write, and nfcStatus
     * records the reason for every false result.
     */
    private boolean writeNdefToTag(NdefMessage ndefMsg, Tag tag) {
        int size = ndefMsg.toByteArray().length;
        TagTechnology connected = null;
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                connected = ndef;
                if (!ndef.isWritable()) {
                    this.nfcStatus = -2147479548;
                    return false;
                }
                if (ndef.getMaxSize() < size) {
                    this.nfcStatus = -2147479547;
                    return false;
                }
                ndef.writeNdefMessage(ndefMsg);
                this.nfcStatus = 0;
                return true ;
            }
            NdefFormatable format = NdefFormatable.get(tag);
            if (format != null) {
                format.connect();
                connected = format;
                format.format(ndefMsg);
                this.nfcStatus = 0;
                return true;
            }
            this.nfcStatus = -2147479546;
            return false;

        } catch (Exception e) {
            this.nfcStatus = -2147479549;
            return false;
        } finally {
            // The tag is closed on every return, so the next tap can connect to it again.
            try {
                if (connected != null) connected.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds an NFC Forum Text record payload: a status byte, whose bit 7 is clear for UTF-8 and
     * whose low bits give the language-code length, then the language code, then the text.
     * Locale.CHINA gives "zh", so the status byte is 2, and a 105-character ASCII text gives 1 + 2
     * + 105 = 108 payload bytes. The record ID is empty.
     */
    private static NdefRecord createTextRecord(String payload) {
        Locale locale = Locale.CHINA;
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = payload.getBytes(Charset.forName("UTF-8"));
        int utfBit = 0;
        char status = (char) (utfBit + langBytes.length);
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    private static String parseTextRecord(NdefRecord ndefRecord) {
        // Other record types yield null, which the caller treats as blank.
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }
        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        try {
            byte[] payload = ndefRecord.getPayload();
            // Reads the Text record status byte: bit 7 set means UTF-16, otherwise UTF-8, and the
            // low six bits give the language-code length. For a payload that starts 02 'z' 'h',
            // the text starts at offset 3.
            String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0x3F;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }
        catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns true when the previous call came less than delay ms ago. lastTapTime is updated on
     * both paths, so steady taps keep being refused: with delay 3000, calls at 10000, 12000 and
     * 14500 ms give false, true, true. A zero or negative gap, such as a clock moved back, counts
     * as not too fast.
     */
    public static boolean isTooFast(long delay) {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastTapTime;
        if (0 < timeDiff && timeDiff < delay) {
            lastTapTime = currentTime;
            return true;
        }
        lastTapTime = currentTime;
        return false;
    }

    /**
     * Only the length is checked: 116 characters. Callers then copy 48 bytes from offset 10 of the
     * decoded value, which ends exactly at byte 58 when two characters make one byte.
     */
    public boolean isValidQRData(String inputStr) {
        return inputStr != null
                && !inputStr.isEmpty()
                && inputStr.length() == 116;
    }

    /**
     * The 40-character short key is used only when auto scan is enabled; see startKeyExchange.
     */
    protected boolean isValidShortKeyData(String inputStr) {
        return inputStr != null
                && !inputStr.isEmpty()
                && inputStr.length() == 40;
    }

    /**
     * 96 characters is the length of the full key that the open methods store in keyData after
     * re-encoding the 48 extracted bytes.
     */
    protected boolean isValidKeyData(String inputStr) {
        return inputStr != null
                && !inputStr.isEmpty()
                && inputStr.length() == 96;
    }

    /**
     * Copies the payload into packetBuffer, trims the copy to btPacketLength and hands it to
     * sendBluetoothCommand, which frames it and sends it on another thread. It always returns 0,
     * so send failures do not show up here.
     */
    private int sendPacket(byte[] data) {
        packetPending = false;
        int offset = 0;
        // With auto scan the payload is sent as is; otherwise a single 1 byte is put in front of
        // it. A 48-byte key therefore becomes 49 bytes. The payload must fit the 100-byte
        // packetBuffer.
        if (DeviceFeatures.autoScanEnabled) {
            for (int i = 0; i < data.length; i++) {
                packetBuffer[i] = data[i];
            }
            offset = data.length;
        } else {
            offset = 0;
            packetBuffer[offset++] = 1;
            for (int i = 0; i < data.length; i++) {
                packetBuffer[offset++] = data[i];
            }
        }

        btPacketLength = offset;
        byte[] sendBytes = new byte[btPacketLength];
        System.arraycopy(packetBuffer, 0, sendBytes, 0, btPacketLength);
        sendBluetoothCommand(sendBytes);
        return 0;
    }

    /**
     * An interrupt is printed and swallowed, so the sleep can end early without telling the
     * caller.
     */
    void sleepMillis(int timeout) {
        try {
            Thread.sleep(timeout, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the resend counter and keyChecked for a new exchange. Without auto scan, only the
     * 96-character full key is checked. With auto scan, the 40-character short key must be valid
     * and the time window must hold: end time present, end not before start, and end not in the
     * past. Both times are parsed as "yyyy-MM-dd HH:mm:ss".
     */
    final int startKeyExchange() {
        resendCount = 0;
        keyChecked = false;
        if (!DeviceFeatures.autoScanEnabled) {
            if (!isValidKeyData(this.keyData)) {
                return -2147483647;
            }
        } else {
            if (!isValidShortKeyData(this.shortKeyData)) {
                return -2147483647;
            }
            if (this.endTime.isEmpty()) {
                return -2147483640;
            }
            if (DateUtil.parseDate(this.endTime, "yyyy-MM-dd HH:mm:ss").getTime() < DateUtil.parseDate(this.startTime, "yyyy-MM-dd HH:mm:ss").getTime()) {
                return -2147483640;
            }
            if (DateUtil.parseDate(this.endTime, "yyyy-MM-dd HH:mm:ss").getTime() < new Date().getTime()) {
                return -2147483640;
            }
        }
        String openKey = this.keyData;
        // The key that was validated above is the one that gets sent, so the two branches must
        // stay in step.
        if (DeviceFeatures.autoScanEnabled) {
            openKey = this.shortKeyData;
        }
        byte[] keyDataBytes = AsciiDecoder.hexToBytes(openKey);
        return this.sendPacket(keyDataBytes);
    }

    /**
     * Requires onCreate to have run, because timerHandler is created there. For the one broadcast
     * name checked first, it returns without touching the scan or the timer.
     */
    void setBleScanning(boolean isEnabled) {
        if ("DZF_0000".equalsIgnoreCase(bleBroadcastName)) {
            return;
        }
        if (isEnabled) {
            this.timerHandler.postDelayed(this.timeoutTask, BleReader.wakeDelayMillis);
            scanRunning = true;
            if (DeviceFeatures.reader != null) {
                // Mode 1 runs the reader's auto scan; any other mode connects straight to the
                // reader by broadcast name.
                if (1 == BleReader.readerMode) {
                    DeviceFeatures.reader.startAutoScan();
                } else {
                    DeviceFeatures.reader.connect(bleBroadcastName);
                }
            }
        } else {
            this.timerHandler.removeCallbacks(this.timeoutTask);
            if (DeviceFeatures.reader != null) {
                if (1 == BleReader.readerMode) {
                    DeviceFeatures.reader.stopAutoScan();
                } else {
                    DeviceFeatures.reader.stopScan();
                }
            }
            // scanRunning starts as true, so even the first stop waits BleReader.delayMillis. This
            // sleep blocks whichever thread called it.
            if (scanRunning) {
                sleepMillis(BleReader.delayMillis);
            }
            scanRunning = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timerHandler = new Handler();
        callbackHandler = new UiHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DeviceFeatures.isNfcFeatureEnabled(this) || DeviceFeatures.isAnyNfcFeatureEnabled(this)) {
            if (nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, this.techLists);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DeviceFeatures.isNfcFeatureEnabled(this) || DeviceFeatures.isAnyNfcFeatureEnabled(this)) {
            if (nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(this);
            }
        }
    }

    /**
     * Reads the latest reply in data together with the bytes built up in recvBuffer. It always
     * returns 0; the outcome goes into openStatus and bluetoothMessage. The order matters: short
     * error replies come first, then the lost-packet resend, then the full frame search, and last
     * the 8-byte error form.
     */
    final int parseBluetoothReply(byte[] data) {
        if (data.length == 4 && data[2] == 'm' && data[3] == 0) {
            this.openStatus = -2147483634;
            this.bluetoothMessage = "Invalid bluetooth command: reply" + AsciiDecoder.bytesToHexRange(data, 0, 4);
            return 0;
        }
        if (data.length == 4 && data[2] == '1' && data[3] == 0) {
            this.openStatus = -2147483634;
            this.bluetoothMessage = "Invalid bluetooth command: reply" + AsciiDecoder.bytesToHexRange(data, 0, 4);
            return 0;
        }
        // Lost packet: resend the last command up to three times
        if (data.length == 5 && data[2] == 5 && data[3] == -112 && data[4] == 0) {
            if (this.resendCount < 3) {
                byte[] packetData = new byte[this.btSendLength];
                for (int i = 0; i < this.btSendLength; i++) {
                    packetData[i] = this.sendBuffer[i];
                }
                this.sendBluetoothCommand(packetData);
                this.resendCount += 1;
                return 0;
            }
            this.openStatus = -2147483637;
            this.bluetoothMessage = "Bluetooth packet lost";
            return 0;
        }
        if (data.length == 3 && data[2] == 3) {
            this.openStatus = -2147483634;
            this.bluetoothMessage = "Invalid bluetooth command: reply" + AsciiDecoder.bytesToHexRange(data, 0, 3);
            return 0;
        }
        // A leading byte of 6 in sendBuffer means the last command was the one sendWakeCommand
        // builds.
        if (data.length >= 3 && data[2] == 54 && this.sendBuffer[0] == 6) {
            this.openStatus = -2147483634;
            this.bluetoothMessage = "Invalid bluetooth command: reply" + AsciiDecoder.bytesToHexRange(data, 0, 3);
            return 0;
        }
        byte[] lockFrame = null;
        // The marker search needs at least 35 received bytes and at least 32 bytes from the marker
        // on, so lockFrame[12] and lockFrame[29..31] are in range. The loop bound keeps k + 5
        // inside the received data.
        if (this.btRecvLength >= 35) {
            boolean markerFound = false;
            int k = 0;
            // Look for the "DZF_L:" marker in the received data
            while (k < this.btRecvLength - 5) {
                if (this.recvBuffer[k] == 68 && this.recvBuffer[k + 1] == 90 && this.recvBuffer[k + 2] == 70 && this.recvBuffer[k + 3] == 95 && this.recvBuffer[k + 4] == 76 && this.recvBuffer[k + 5] == 58) {
                    lockFrame = new byte[this.btRecvLength - k];
                    System.arraycopy(this.recvBuffer, k, lockFrame, 0, lockFrame.length);
                    markerFound = true;
                    break;
                }
                k++;
            }
            // If the marker is missing or the frame is too short, recvBuffer is kept so later
            // bytes can complete the frame.
            if (!markerFound || lockFrame.length < 32) {
                return 0;
            }
            // Clearing the count means the frame is used once and the next reply starts fresh.
            this.btRecvLength = 0;
            // Byte 12 of the frame equal to 3 means the lock opened; any other value means it
            // failed.
            if (lockFrame[12] == 3) {
                // Joins the low nibble of byte 29 with bytes 30 and 31 as five hex digits, with
                // negative bytes printed as their unsigned two digits. For example, 0x21, 0x00,
                // 0x10 gives "10010", which is 65552; the largest value is 1048575.
                this.doorIndex = Integer.parseInt(String.format(Locale.US,"%01X%02X%02X", lockFrame[29] & 15, lockFrame[30], lockFrame[31]), 16);
                this.openStatus = 0;
                this.bluetoothMessage = "Bluetooth open success";
            } else {
                this.openStatus = -2147483644;
                this.bluetoothMessage = "Bluetooth open failed";
            }
            return 0;
        }
        // This form is checked only when fewer than 35 bytes have built up, because the frame
        // branch above always returns.
        if (data.length == 8 && data[4] == 69 && data[5] == 69 && data[6] == 69) {
            this.openStatus = -2147483634;
            this.bluetoothMessage = "Invalid bluetooth command: reply" + AsciiDecoder.bytesToHexRange(data, 0, 4);
            return 0;
        }
        return 0;
    }

    /**
     * Writes a fixed command straight to the reader, without the framing or resend bookkeeping of
     * sendBluetoothCommand. It does nothing unless the reader is connected, and a failed write
     * only waits; it is not retried.
     */
    final void requestBluetoothOpen() {
        if (DeviceFeatures.reader != null && DeviceFeatures.reader.isConnected()) {
            boolean result = DeviceFeatures.reader.write(AsciiDecoder.hexToBytes("44443A0300140300"));
            if (!result) {
                sleepMillis(BleReader.delayMillis);
            }
        }
    }

    /**
     * Leaves 6 in sendBuffer[0], which parseBluetoothReply uses to spot replies to this command.
     */
    private void sendWakeCommand() {
        final byte[] BLE_CMD_LED_W = new byte[]{0x06, 0x01};
        sendBluetoothCommand(BLE_CMD_LED_W);
    }

    int resendCount = 0;
    /**
     * The frame is the 3-byte header, a 2-byte little-endian length equal to the payload length
     * plus 2, the payload, and two zero bytes. A 49-byte payload gives a length of 51 (0x33, 0x00)
     * and a 56-byte frame. The receive state is cleared and the payload is saved in sendBuffer
     * before sending, so replies are parsed fresh and a lost packet can be resent. The payload
     * must fit the 100-byte sendBuffer.
     */
    private void sendBluetoothCommand(byte[] data) {
        final byte[] CMD_HEADER = new byte[]{0x44, 0x44, 0x3A};
        byte[] sendBytes = new byte[5 + data.length + 2];
        btRecvLength = 0;
        btSendLength = data.length;
        for (int i = 0; i < recvBuffer.length; i++) {
            recvBuffer[i] = 0;
        }
        for (int i = 0; i < btSendLength; i++) {
            sendBuffer[i] = data[i];
        }
        int offset = 0;
        for (int i = 0; i < CMD_HEADER.length; i++) {
            sendBytes[offset++] = CMD_HEADER[i];
        }

        sendBytes[offset++] = (byte) ((2 + data.length) & 0xFF);
        sendBytes[offset++] = (byte) (((2 + data.length) >> 8) & 0xFF);
        for (int i = 0; i < data.length; i++) {
            sendBytes[offset++] = data[i];
        }
        sendBytes[offset + 0] = (byte) (0 & 0xFF);
        sendBytes[offset + 1] = (byte) ((0 >> 8) & 0xFF);
        offset += 2;
        // Sending happens on a new thread, so this returns before the bytes are written.
        Thread thread = new Thread(new CommandSender(this, data, sendBytes) );
        thread.start();
    }

    /**
     * Clears the last scan result. Scanning restarts here only with keep-alive on; otherwise the
     * next openDoorWithQrKeyData starts it.
     */
    protected void restartScan() {
        clearScanResult();
        scanFinished = false;
        if (!DeviceFeatures.isBleFeatureEnabled(this)) {
            return;
        }
        if (DeviceFeatures.keepAliveEnabled) {
            this.setBleScanning(true);
        }
    }

    /**
     * Stops scanning, disconnects the found lock, releases the reader and waits before dropping
     * the static reader. After this, openDoorWithQrKeyData reports init-first until initSdk runs
     * again.
     */
    protected void releaseResource() {
        if (DeviceFeatures.isBleFeatureEnabled(this)) {
            setBleScanning(false);
            if (DeviceFeatures.reader != null) {
                if (!StringUtil.isBlank(scanAddress)) {
                    DeviceFeatures.reader.disconnect(scanAddress);
                }
                DeviceFeatures.reader.release();
                sleepMillis(BleReader.delayMillis);
            }
            DeviceFeatures.reader = null;
        }

        if (DeviceFeatures.isNfcFeatureEnabled(this) || DeviceFeatures.isAnyNfcFeatureEnabled(this)) {
            this.tag = null;
        }
    }

    /**
     * Only prepares state; no NFC I/O starts here. nfcStatus is preset to the pending code, and
     * the 48 key bytes taken from offset 10 of the decoded QR value are stored for the next tap to
     * use. If validation fails, keyData is not changed.
     */
    public void nfcOpenDoorWithQrKeyData(String qrKeyData, String recvStartTime, String recvEndTime, int recvTimeType, OpenDoorResultCallBack callBack) {
        System.out.println(StringUtil.logPrefix() + " nfcOpenDoorWithQrKeyData >>");
        this.nfcReadData = "";
        this.qrData = qrKeyData;
        this.endTime = recvEndTime;
        this.startTime = recvStartTime;
        this.timeType = recvTimeType;
        this.nfcCallback = callBack;
        this.nfcStatus = -2147479550;
        // Either NFC mode: in C a tap writes this key, in B a tap reads the lock through this callback.
        if (!DeviceFeatures.isAnyNfcFeatureEnabled(this)) {
            if (this.nfcCallback != null) {
                this.nfcCallback.OnOpenDoorResult(-2147479551, "NFC is not support", "");
            }
            return;
        }
        if (!this.isValidQRData(this.qrData)) {
            if (this.nfcCallback != null) {
                this.nfcCallback.OnOpenDoorResult(-2147483647, "Error key data", "");
            }
            return;
        }
        byte[] qrBytes = AsciiDecoder.hexToBytes(this.qrData);
        byte[] keyBytes = new byte[48];
        System.arraycopy(qrBytes, 10, keyBytes, 0, keyBytes.length );
        this.keyData = AsciiDecoder.bytesToHex(keyBytes);
    }

    /**
     * Stores every input and presets the timeout status before validating, so a rejected call
     * still changes this state, including the static readerMode. The checks run in a fixed order,
     * and the first failure reports its code and returns. The rate limit here is
     * AsciiDecoder.isRateLimited, not the NFC tap window of isTooFast.
     */
    public void openDoorWithQrKeyData(int recvReaderMode, String recvKeyData,
                                      String recvShortKeyData,
                                      String recvRemoteName,
                                      String recvStartTime,
                                      String recvEndTime,
                                      int recvOpenTimeout,
                                      OpenDoorResultCallBack callBack,
                                      BleScanResultCallBack scanResultCallBack) {
        System.out.println(StringUtil.logPrefix() + " openDoorWithQrKeyData >>");
        this.shortKeyData = recvShortKeyData;
        this.qrData = recvKeyData;
        this.endTime = recvEndTime;
        this.startTime = recvStartTime;
        this.bleBroadcastName = recvRemoteName;
        this.openTimeout = recvOpenTimeout;
        this.openDoorCallback = callBack;
        this.bleScanCallback = scanResultCallBack;
        this.openStatus = -2147483639;
        this.bluetoothMessage = "Bluetooth open timeout, initing ";
        this.bleOpened = false;
        BleReader.readerMode = recvReaderMode;
        if (!this.isValidQRData(this.qrData)) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483647, "Error key data", "");
            }
            return;
        }
        byte[] qrBytes = AsciiDecoder.hexToBytes(this.qrData);
        byte[] keyBytes = new byte[48];
        System.arraycopy(qrBytes, 10, keyBytes, 0, keyBytes.length );
        this.keyData = AsciiDecoder.bytesToHex(keyBytes);
        // Only emptiness is checked here; the 40-character length of the short key is checked
        // later in startKeyExchange when auto scan is on.
        if (shortKeyData.isEmpty()) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483647, "Error key data", "");
            }
            return;
        }
        if (this.bleBroadcastName.isEmpty()) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483636, "Invalid bluetooth broadcast name", "");
            }
            return;
        }
        if (this.startTime.isEmpty()) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483635, "Invalid start time", "");
            }
            return;
        }
        if (this.endTime.isEmpty()) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483640, "Invalid end time", "");
            }
            return;
        }
        if (AsciiDecoder.isRateLimited(3000L)) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-2147483643, "Operation too fast", "");
            }
            return;
        }
        if (DeviceFeatures.reader == null) {
            if (this.openDoorCallback != null) {
                this.openDoorCallback.OnOpenDoorResult(-61439, "Init sdk first", "");
            }
            return;
        }

        // Scanning starts before OpenFinishTask is launched on its own thread.
        this.setBleScanning(true);
        new Thread(new OpenFinishTask(this)).start();
    }

    /**
     * The broadcast name is used to connect in non-auto mode and is passed to the scan callback.
     */
    String bleBroadcastName;
    int btPacketLength;
    int btSendLength;
    public String lockId;
    public String lockData;
    String bluetoothMessage;
    String scanAddress;
    public String nfcReadData;
    /**
     * Count of valid bytes in recvBuffer. sendBluetoothCommand resets it, and so does
     * parseBluetoothReply once it has used a frame.
     */
    int btRecvLength;
    private int nfcStatus = 0;
    private String resultMessage;
    boolean bleOpened = false;
    boolean bleConnected = false;
    public String nfcKeyData;

    boolean scanFinished = false;
    private static final String guestKeyTag = "nfcguestkey";
    private static final String GUEST_KEY_FILE = "nfcguestkey.jwm";
    private static final String SEPARATOR = "/";
    /**
     * Starts as true, so the first stop in setBleScanning waits even if no scan was started.
     */
    private boolean scanRunning = true;
    /**
     * The receive, send and packet buffers are 100 bytes each, which limits payload and reply
     * sizes.
     */
    byte[] recvBuffer = new byte[100];
    byte[] sendBuffer = new byte[100];
    byte[] packetBuffer = new byte[100];

    /**
     * Receives only the success or failure of each NFC write in mode C.
     */
    private SdkSession sdkSession = new SdkSession();

    /**
     * Shared result of the Bluetooth open, written by the open methods and by parseBluetoothReply.
     */
    int openStatus = 0;
}
