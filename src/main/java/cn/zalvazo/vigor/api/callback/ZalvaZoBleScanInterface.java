/*
 * Receives each device heard during a scan, then a timeout notice.
 */
package cn.zalvazo.vigor.api.callback;

/**
 * 扫描结果回调
 */
public interface ZalvaZoBleScanInterface {

	void bleDeviceScaned(String deviceName, String mac, int rssi, byte[] scanRecord);

	void bleDeviceScanTimeOut();
}
