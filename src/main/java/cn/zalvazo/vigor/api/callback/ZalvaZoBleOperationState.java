package cn.zalvazo.vigor.api.callback;

/**
 * Outcome of connect, write, read and RSSI operations. Each method returns true when the status
 * was handled, so it is not passed on to the next listener.
 */
public interface ZalvaZoBleOperationState {

	/**
	 * Connect outcomes; only BLE_CONNECT_SUC means the link is usable.
	 */
	enum BleDeviceConnectStatus {
		BLE_DISCONNECT, BLE_CONNECT_CONNECTING, BLE_CONNECT_SUC, BLE_CONNECT_TIMEOUT, BLE_CONNECT_INTERNAL_ERR
	}

	enum BleDeviceWriteStatus {
		BLE_WRITEING, BLE_WRITE_SUCC, BLE_WRITE_TIMEOUT, BLE_WRITE_INTERNAL_ERR
	}

	enum BleDeviceReadStatus {
		BLE_READING, BLE_READ_SUCC, BLE_READ_TIMEOUT, BLE_READ_INTERNAL_ERR,
		/**
		 * For BLE_BATTERY_LEVEL and BLE_DEVICE_STATUS, value in bleDeviceReadStatus is the level
		 * or status read.
		 */
		BLE_READ_NOTIFICATION_ENABLE, BLE_BATTERY_LEVEL, BLE_DEVICE_STATUS
	}

	/**
	 * addr names the device, so one listener can serve several links at once.
	 */
	boolean bleDeviceConnectStatus(String addr, BleDeviceConnectStatus status);

	/** value: the progress in percent for BLE_WRITEING. */
	boolean bleDeviceWriteStatus(String addr, BleDeviceWriteStatus status, int value);

	/** value: the progress in percent for BLE_READING, the data size for BLE_READ_SUCC of a notify read, else the value read. */
	boolean bleDeviceReadStatus(String addr, BleDeviceReadStatus status, int value);

	boolean bleDeviceRemoteRssiValueRead(String addr, int rssi);
}
