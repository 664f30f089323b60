/*
 * Drives JwmSdkActivity's door opening against simulated hardware. Robolectric shadows supply an
 * enabled Bluetooth adapter, a scanned lock device and NFC tags, and the nested Lock plays the
 * lock's side of the GATT link. Each BLE test sets the reply Lock sends to key packets and starts
 * an open through open(). open() then feeds one scan result and pumps the main looper until the
 * SDK's callback has put "code|message|data" into results. NFC tests instead deliver tags or NDEF
 * messages to the same activity as new intents, and the TagNdef shadow keeps whatever NDEF message
 * was written. DeviceFeatures.featureMask selects which of these paths the SDK takes.
 */
package com.fennoto.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JwmSdkActivityTest.TagNdef.class)
public class JwmSdkActivityTest {
    /**
     * SHORT is the short key as 40 hex characters ("0F" twenty times), that is 20 bytes. NAME and
     * ADDR are the scanned lock's broadcast name and address, and START and END are the validity
     * window sent with every request.
     */
    static final String SHORT = "0F".repeat(20), NAME = "DZF_1234", ADDR = "AA:BB:CC:DD:EE:01",
            START = "2024-01-01 00:00:00", END = "2099-12-31 23:59:59";
    /**
     * The bytes 0 to 57 as two-digit hex, "000102…39", 116 characters in all.
     */
    static final String QR = IntStream.range(0, 58).mapToObj(i -> String.format("%02X", i)).collect(Collectors.joining());
    /**
     * Lock delivers replies from its own threads, so the callback may run off the test thread; a
     * thread-safe queue holds the results for the test to poll.
     */
    final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    final OpenDoorResultCallBack callback = (code, message, data) -> results.add(code + "|" + message + "|" + data);
    final Lock lock = new Lock();
    ActivityController<JwmSdkActivity> controller;
    JwmSdkActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // BLE plus NFC B mode for the default tests; the NFC C tests change this mask.
        DeviceFeatures.featureMask = DeviceFeatures.FLAG_BLE | DeviceFeatures.FLAG_NFC_B;
        // Resets the SDK's static lastTime so that a request made in one test cannot make the next
        // test's first request count as too fast.
        ReflectionHelpers.setStaticField(AsciiDecoder.class, "lastTime", 0L);
        // setup() runs the activity through create, start and resume, so it takes new intents and
        // calls at once.
        controller = Robolectric.buildActivity(JwmSdkActivity.class).setup();
        activity = controller.get();
    }

    /** The lock's side of the link: answers the wake-up, and each key packet with keyReply, 20 ms later. */
    static class Lock extends BluetoothGattCallback {
        /**
         * The notifying characteristic through which replies reach the app; the write
         * characteristic added in attach only has to exist so discovery finds it.
         */
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        /**
         * The app's own GATT callback, to which Lock forwards every event.
         */
        BluetoothGattCallback app;
        byte[] keyReply;
        /**
         * Every packet except the wake-up and those marked 0x14, in send order. The list is
         * copy-on-write so the test can read it while writes may still arrive.
         */
        final List<byte[]> keyWrites = new CopyOnWriteArrayList<>();

        /**
         * Installs the lock's service on the GATT object the app connects with, puts Lock between
         * the shadow and the app's callback, and reports the connection.
         */
        void attach(BluetoothGatt gatt) {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            service.addCharacteristic(rx);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(rx);
            // The app's callback must be captured before Lock installs itself, or the forwarding
            // calls would reach Lock again.
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            // The connection is reported last, once services, notification and callback are in
            // place.
            shadow.notifyConnection(ADDR);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] sent = c.getValue();
            // A packet whose sixth byte is 0x14 gets no reply and is not recorded.
            if (sent[5] == 0x14) return;
            if (sent[5] != 6) keyWrites.add(sent);
            // A sixth byte of 6 marks the wake-up, which always gets the same five-byte answer.
            // Every other packet gets keyReply, so if the SDK rejects that reply it resends the
            // key, and each resend is recorded again.
            byte[] reply = sent[5] == 6 ? new byte[]{0x44, 0x44, 0x3A, 6, 0} : keyReply;
            // The reply goes out from a new thread after 20 ms, so it arrives after
            // onCharacteristicWrite has returned.
            new Thread(() -> {
                LockSupport.parkNanos(20_000_000);
                rx.setValue(reply);
                app.onCharacteristicChanged(g, rx);
            }).start();
        }
    }

    @Implements(Ndef.class)
    public static class TagNdef extends ShadowBasicTagTechnology {
        /**
         * Static because Robolectric creates the shadow itself; tests read the field after the tag
         * intent and reset it before use.
         */
        static NdefMessage written;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written = message;
        }
    }

    /**
     * Builds a 40-byte lock frame: "DZF_L:" in ASCII, zero padding, the status in byte 12, and
     * 0x1A 0x12 0x34 in bytes 29 to 31. With status 3 the tests expect success and doorIndex
     * 0xA1234; with status 1 they expect failure and doorIndex -1.
     */
    private static byte[] frame(int status) {
        byte[] f = Arrays.copyOf("DZF_L:".getBytes(UTF_8), 40);
        f[12] = (byte) status;
        f[29] = 0x1A;
        f[30] = 0x12;
        f[31] = 0x34;
        return f;
    }

    private void openDoor() {
        // Sends valid values for every argument; only the bad-request test varies them.
        activity.openDoorWithQrKeyData(1, QR, SHORT, NAME, START, END, 10000, callback, null);
    }

    private String open(byte[] keyReply) throws Exception {
        lock.keyReply = keyReply;
        // initSdk gives 0 on success, which every opening here requires first.
        assertEquals(0, activity.initSdk(activity));
        openDoor();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName(NAME);
        // Connecting to this device runs Lock.attach instead of opening a real GATT connection.
        shadowOf(device).setGattConnectionInterceptor(lock::attach);
        // openDoor has started the scan, so its callback is taken here and given the named device
        // with RSSI -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round drains the main looper so that
        // posted SDK work runs while Lock's reply threads finish.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // poll gives null when no result came in time, which then fails the caller's assertEquals.
        return results.poll();
    }

    @Test
    public void bleOpenScansWakesSendsTheShortKeyAndReportsTheDoor() throws Exception {
        assertEquals("0|Bluetooth open success|", open(frame(3)));
        assertEquals(0xA1234, activity.doorIndex);
        // The first key packet is a five-byte header, then the 20-byte short key, then two zero
        // bytes: 27 bytes, 54 hex characters.
        assertEquals("44443A1600" + SHORT + "0000", AsciiDecoder.bytesToHex(lock.keyWrites.get(0)));
    }

    @Test
    public void bleLostPacketIsResentAtMostThreeTimes() throws Exception {
        // This reply is never accepted, so the key goes out four times, the first send plus three
        // resends, before the lost-packet result.
        assertEquals("-2147483637|Bluetooth packet lost|", open(new byte[]{0x44, 0x44, 5, (byte) 0x90, 0}));
        assertEquals(4, lock.keyWrites.size());
    }

    @Test
    public void bleOpenFailureFrame() throws Exception {
        assertEquals("-2147483644|Bluetooth open failed|", open(frame(1)));
        // A failure frame leaves doorIndex at -1.
        assertEquals(-1, activity.doorIndex);
    }

    @Test
    public void bleOpenRejectsBadRequests() throws Exception {
        // Each row spoils one argument: a one-byte QR, then an empty short key, name, start time
        // and end time.
        String[][] bad = {{"00", SHORT, NAME, START, END}, {QR, "", NAME, START, END}, {QR, SHORT, "", START, END},
                {QR, SHORT, NAME, "", END}, {QR, SHORT, NAME, START, ""}};
        // These calls come before initSdk, yet each gets its argument error, so the argument
        // checks run before the init check.
        for (String[] b : bad) {
            activity.openDoorWithQrKeyData(1, b[0], b[1], b[2], b[3], b[4], 10000, callback, null);
        }
        activity.initSdk(activity);
        // releaseResource undoes initSdk, so the next openDoor is refused with "Init sdk first"
        // and the one right after it as too fast.
        activity.releaseResource();
        openDoor();
        openDoor();
        assertEquals(Arrays.asList("-2147483647|Error key data|", "-2147483647|Error key data|",
                "-2147483636|Invalid bluetooth broadcast name|", "-2147483635|Invalid start time|",
                "-2147483640|Invalid end time|", "-61439|Init sdk first|", "-2147483643|Operation too fast|"),
                new ArrayList<>(results));
    }

    @Test
    public void nfcCModeWritesTheKeyToTheTappedTag() {
        // NFC C mode together with NFC B.
        DeviceFeatures.featureMask |= DeviceFeatures.FLAG_NFC_C;
        tapToWriteTheKey();
    }

    @Test
    public void nfcCModeAloneWritesTheKeyToTheTappedTag() {
        // NFC C mode without the NFC B flag.
        DeviceFeatures.featureMask = DeviceFeatures.FLAG_BLE | DeviceFeatures.FLAG_NFC_C;
        tapToWriteTheKey();
    }

    private void tapToWriteTheKey() {
        // Cleared because the static field still holds the message from an earlier test.
        TagNdef.written = null;
        assertEquals(0, activity.initSdk(activity));
        activity.nfcOpenDoorWithQrKeyData(QR, START, END, 0, callback);
        Bundle ndef = new Bundle();
        // A maximum size and a read-write state in the extras make the mock tag's Ndef writable,
        // so writeNdefMessage reaches TagNdef.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        Tag tag = Tag.createMockTag(new byte[4], new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        byte[] payload = TagNdef.written.getRecords()[0].getPayload();
        // After its first three bytes the payload must be "DD:310001" followed by QR from hex
        // character 20. That is QR without its first ten bytes, so that part begins "0A0B0C".
        assertEquals("DD:310001" + QR.substring(20), new String(payload, 3, payload.length - 3, UTF_8));
        // Writing the key to a tag reports nothing through the callback.
        assertEquals(0, results.size());
    }

    @Test
    public void nfcBModeReadsTheLockRecordAndRejectsOthers() {
        assertEquals(0, activity.initSdk(activity));
        activity.nfcOpenDoorWithQrKeyData(QR, START, END, 0, callback);
        String lockText = "DZF_L:" + QR.substring(0, 24);
        // Records tried in order: a URI record, a text record with another prefix, a "DZF_L:"
        // record that is too short, and a lock record of "DZF_L:" plus the first 24 hex characters
        // of QR.
        for (NdefRecord r : new NdefRecord[]{NdefRecord.createUri("https://example.com"),
                NdefRecord.createTextRecord("en", "ABC:" + QR), NdefRecord.createTextRecord("en", "DZF_L:0102"),
                NdefRecord.createTextRecord("en", lockText)}) {
            controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(r)}));
        }
        // Each of the first three records gets its own error message under the same code; only the
        // lock record succeeds, with its text as data.
        assertEquals(Arrays.asList("-2147483644|门锁数据为空|", "-2147483644|非法门锁数据|", "-2147483644|无效门锁数据|",
                "0|NFC读取成功|" + lockText), new ArrayList<>(results));
    }
}
