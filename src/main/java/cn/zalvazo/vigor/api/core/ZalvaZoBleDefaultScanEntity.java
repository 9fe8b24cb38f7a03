/*
 * Keeps scan results from devices advertising one of three fixed names. When the timer runs out,
 * it reports only the strongest-signal match to the callback, or a timeout if nothing matched. The
 * list is cleared at each start, filled while scanning and read after the scan stops.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoBleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 
* Description 默认的扫描实现类
 */
public class ZalvaZoBleDefaultScanEntity extends ZalvaZoBleScanProxy{
	
	private List<ZalvaZoBleDevice> mDeviceList = new ArrayList<>();

	public ZalvaZoBleDefaultScanEntity(Context mContext, ZalvaZoBleScanInterface mBleScanCallback) {
		super(mContext, mBleScanCallback);
		// Overrides the base default of 10; the timer reads this value when a scan starts.
		setScanTimeOutTime(5);
	}
	
	@Override
	protected boolean startScanBleDevices() {
		// Clearing here keeps results from an earlier scan out of this one's choice.
		mDeviceList.clear();
		return super.startScanBleDevices();
	}
	@Override
	protected void stopScanBleDevices() {
		super.stopScanBleDevices();
	}
	@Override
	protected void bleDeviceScanTimeOut() {
		// With no callback set, neither branch runs and the result is dropped.
		if(mDeviceList.isEmpty() && getBleScanCallBack()!=null){
			getBleScanCallBack().bleDeviceScanTimeOut();
		}else if(getBleScanCallBack()!=null){
			ZalvaZoBleDevice device = getNearestBleDevice();
			getBleScanCallBack().bleDeviceScaned(device.getName(), device.getMacAddress(), device.getRssi(), device.getScanRecord());	
		}
	}

	@Override
	protected void bleDeviceScaned(BluetoothDevice device, int rssi, byte[] scanRecord) {
		StringBuilder scanRecordText = new StringBuilder();
		for(int i = 0 ; i < scanRecord.length ; i++){
			scanRecordText.append(scanRecord[i]);
			scanRecordText.append(" ");
		}
		Log.i("ZalvaZo_Api_Wrist_Android","Find devices: "+device.getName()+"   rssi: "+rssi+"  scanRecord: "+scanRecordText.toString());
		// Unnamed devices are skipped by the null check. A device may be added more than once, one
		// entry per result received.
		if(device.getName() != null && (device.getName().equals("LY-B02") ||device.getName().equals("LY-B03")||device.getName().equals("yuri"))){
			mDeviceList.add(new ZalvaZoBleDevice(device.getAddress(), device.getName(), rssi, scanRecord));
		}
	}
	private ZalvaZoBleDevice getNearestBleDevice(){
		ZalvaZoBleDevice nearestDevice = null;
		int rssi=-1000;
		for(ZalvaZoBleDevice device:mDeviceList){
			// Strict greater-than keeps the first of equal readings: for -70, -55, -55 the first
			// -55 entry wins. With an empty list null comes back, so callers check emptiness
			// first.
			if(device.getRssi()>rssi){
				rssi=device.getRssi();
				nearestDevice=device;
			}
				
		}
		
		return nearestDevice;
	}

}
