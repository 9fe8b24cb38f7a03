/*
 * Holds one scan result as given: address, advertised name, signal strength and raw advertising
 * record, with getters only and no checks.
 */
package cn.zalvazo.vigor.api.common;

/**
 * 扫描到的设备
 */
public class ZalvaZoBleDevice {
	private String mMacAddress;
	private String mName;
	private int mRssi;
	/**
	 * Raw advertising bytes exactly as passed in; the getter returns this same array.
	 */
	private byte[] mScanRecord;

	public ZalvaZoBleDevice(String macAddress, String name, int rssi, byte[] scanRecord) {
		mMacAddress = macAddress;
		mName = name;
		mRssi = rssi;
		mScanRecord = scanRecord;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getName() {
		return mName;
	}

	public int getRssi() {
		return mRssi;
	}

	public byte[] getScanRecord() {
		return mScanRecord;
	}
}
