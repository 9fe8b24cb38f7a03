// Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback (the library is not served here):
// the scan callback BleManager.scan reports to, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** After the scan was asked for; false when Bluetooth LE scanning could not start. */
    public abstract void onScanStarted(boolean success);

    /** Once per device (by MAC) found during this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** When the scan ends (time-out or cancelScan), with every device found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
