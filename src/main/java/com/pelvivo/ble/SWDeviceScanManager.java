package com.pelvivo.ble;

/**
 * Only declared as a field (QRScanActivity); scanning goes through BleManager.
 */
public class SWDeviceScanManager {
}
