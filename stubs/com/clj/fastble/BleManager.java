// Stand-in for FastBle's com.clj.fastble.BleManager (the library is not served here): the members the
// app calls (getInstance, init, scan, cancelScan, getScanSate). A scan hands on to Android's
// BluetoothLeScanner, reports each new device (by MAC) through onScanning, and ends after
// SCAN_TIME_OUT ms or on cancelScan with onScanFinished(all devices found). Callbacks run on the main
// thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs at most one BLE scan at a time through Android's BluetoothLeScanner and stops it after
 * SCAN_TIME_OUT ms or on cancelScan; this stub starts the scan with no filters or scan settings,
 * where FastBle applies the rule given to initScanRule (names, MACs, service UUIDs, time-out).
 */
public class BleManager {

    /** FastBle's default scan length; RepeaterActivity waits 11 s for the scan's end. */
    public static final long SCAN_TIME_OUT = 10000;

    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application context;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private ScanCallback leCallback;
    private BluetoothLeScanner leScanner;
    private final List<BleDevice> found = new ArrayList<>();

    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        found.clear();
        scanCallback = callback;
        leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Results are handed to the main thread, after onScanStarted.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDevice(callback, result);
                    }
                });
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        leScanner = scanner;
        scanner.startScan(leCallback);
        mainHandler.postDelayed(timeOut, SCAN_TIME_OUT);
        callback.onScanStarted(true);
    }

    private void onDevice(BleScanCallback callback, ScanResult result) {
        if (callback != scanCallback || scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        String mac = result.getDevice().getAddress();
        for (BleDevice d : found) {
            if (mac.equals(d.getMac())) {
                return;
            }
        }
        ScanRecord record = result.getScanRecord();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
        found.add(device);
        callback.onScanning(device);
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        mainHandler.removeCallbacks(timeOut);
        leScanner.stopScan(leCallback);
        scanState = BleScanState.STATE_IDLE;
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        leCallback = null;
        callback.onScanFinished(new ArrayList<>(found));
    }
}
