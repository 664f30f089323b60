/*
 * Holds one BluetoothGatt at a time; open disconnects any previous one before connecting.
 * connect(name) scans and opens the first device whose name matches, without waiting.
 * connect(address, listener, timeout) opens by address and blocks on the ready latch. The GATT
 * callback stores the first writable characteristic and counts down ready after service discovery,
 * and any notification counts down awake, which is how wakeUp detects the lock's answer. The
 * timing fields are static, so every instance shares them.
 */
package com.fennoto.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The BLE reader of the lock, with its timings (ms): scans for the lock, connects to its GATT
 * service, wakes it up and writes commands. Status changes and received bytes go to the
 * ReaderEventListener given to connect.
 */
public class BleReader {
    /**
     * ConnectTask reads this as each connect's timeout, and wakeUp uses it as its wait for the
     * lock's answer.
     */
    public static int connectTimeout = 5000;
    public static int connectRetryCount = 3;
    public static int retryDelay = 300;
    public static int wakeUpDelay = 100;
    public static int disconnectDelay = 300;
    /** 1 scans unfiltered, other values filter by broadcast name. */
    public static int scanMode = 1;
    /** 1 scans with the scan listener, other values connect by broadcast name. */
    public static int readerMode = 1;
    public static int scanTimeout = 10000;
    public static int wakeDelayMillis = 10000;
    public static int delayMillis = 50;

    /** Statuses sent to the listener. */
    static final int STATUS_CONNECTING = 1, STATUS_DISCONNECTED = 2, STATUS_CONNECTED = 3, STATUS_AWAKE = 4;
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The wake command 06 01 in the lock's "DD:" frame. */
    private static final byte[] WAKE = {0x44, 0x44, 0x3A, 0x04, 0x00, 0x06, 0x01, 0x00, 0x00};

    private final Context context;
    private final BluetoothAdapter adapter;
    private boolean started;
    private BluetoothAdapter.LeScanCallback scanListener;
    private String filterName;
    /**
     * connect(name) sets it and stopScan clears it; stopScan runs on the first match, so one scan
     * opens at most one device.
     */
    private boolean connectOnFind;
    /**
     * Only connect(address, ...) sets it; connect(name) keeps whatever an earlier call left,
     * possibly null.
     */
    private ReaderEventListener listener;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean connected;
    /**
     * A CountDownLatch can't be reset, so each connect and wakeUp call creates a new one.
     * Callbacks count down whichever latch is current, so a count-down from an earlier connection
     * can't satisfy a new wait.
     */
    private volatile CountDownLatch ready = new CountDownLatch(1);
    private volatile CountDownLatch awake = new CountDownLatch(1);

    private BleReader(Context context) {
        this.context = context;
        // getAdapter may return null on a device without Bluetooth; isAvailable reports that, and
        // the other methods use the adapter directly, so check it first.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BleReader create(Context context) {
        return new BleReader(context);
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void release() {
        // Stopping the scan first clears connectOnFind, so a scan result that still arrives can't
        // open a new connection after disconnect.
        stopScan();
        disconnect();
        started = false;
    }

    public void setScanListener(BluetoothAdapter.LeScanCallback listener) {
        scanListener = listener;
    }

    public void startScan() {
        startFilteredScan(null);
    }

    /** Scans for devices with this name only (any case). */
    public void startFilteredScan(String name) {
        filterName = name;
        adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        connectOnFind = false;
        adapter.stopLeScan(scanCallback);
    }

    public void stopFilteredScan() {
        stopScan();
    }

    public void startAutoScan() {
        startScan();
    }

    public void stopAutoScan() {
        stopScan();
    }

    /** Scans for the device with this broadcast name and connects to it when found. */
    public void connect(String name) {
        connectOnFind = true;
        startFilteredScan(name);
    }

    /** Connects to the device and finds its service; false when not ready within timeout ms. */
    public boolean connect(String address, ReaderEventListener listener, int timeout) {
        this.listener = listener;
        ready = new CountDownLatch(1);
        open(adapter.getRemoteDevice(address));
        // Blocks the calling thread for up to timeout ms; returns true only once
        // onServicesDiscovered has found a writable characteristic.
        return await(ready, timeout);
    }

    /** Sends the wake command; true when the lock answers within connectTimeout. */
    public boolean wakeUp() {
        // The new latch is made before the write, so only notifications from here on count as the
        // answer.
        awake = new CountDownLatch(1);
        // A failed write returns false without waiting; any notification counts as the answer,
        // whatever its bytes.
        if (!write(WAKE) || !await(awake, connectTimeout)) {
            return false;
        }
        notifyStatus(STATUS_AWAKE);
        return true;
    }

    public boolean write(byte[] data) {
        // Each volatile field is read once into a local, so a concurrent disconnect can't null it
        // between the check and the use.
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (g == null || c == null) {
            return false;
        }
        c.setValue(data);
        // True means the platform accepted the write request, not that the lock received it.
        return g.writeCharacteristic(c);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        // The fields are cleared before closing, so write and disconnect(address) see no
        // connection while it shuts down.
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        connected = false;
    }

    public void disconnect(String address) {
        BluetoothGatt g = gatt;
        if (g != null && g.getDevice().getAddress().equals(address)) {
            disconnect();
        }
    }

    private void open(BluetoothDevice device) {
        disconnect();
        notifyStatus(STATUS_CONNECTING);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private void notifyStatus(int status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    private static boolean await(CountDownLatch latch, int timeout) {
        try {
            return latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // equalsIgnoreCase is false for a null device name, so unnamed devices are skipped
            // while a filter is set.
            if (filterName != null && !filterName.equalsIgnoreCase(device.getName())) {
                return;
            }
            if (connectOnFind) {
                stopScan();
                open(device);
            } else if (scanListener != null) {
                scanListener.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any other state counts as not connected, and the status code is not checked.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                g.discoverServices();
            } else {
                notifyStatus(STATUS_DISCONNECTED);
            }
        }

        /** Takes the first writable characteristic and turns on every notifying one. */
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic found = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    // The first writable characteristic in service order wins; later ones are
                    // ignored.
                    if (found == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        found = c;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            && g.setCharacteristicNotification(c, true)) {
                        BluetoothGattDescriptor config = c.getDescriptor(NOTIFY_CONFIG);
                        if (config != null) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(config);
                        }
                    }
                }
            }
            writeCharacteristic = found;
            // Without a writable characteristic, ready is never counted down and connect(address)
            // returns false on timeout.
            if (found != null) {
                notifyStatus(STATUS_CONNECTED);
                ready.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (listener != null) {
                listener.onDataReceived(c.getValue());
            }
            // Counted down on every notification, after the listener call; a latch already at zero
            // stays there.
            awake.countDown();
        }
    };
}
