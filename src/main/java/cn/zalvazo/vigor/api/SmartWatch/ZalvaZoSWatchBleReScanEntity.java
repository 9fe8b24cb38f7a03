/*
 * A scan proxy with a scan timeout of 5 that passes each scanned device and each timeout on to the
 * caller's scan callback. Devices are passed on as name, address, signal and raw scan record.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleScanProxy;

public class ZalvaZoSWatchBleReScanEntity extends ZalvaZoBleScanProxy {

    public ZalvaZoSWatchBleReScanEntity(Context context,
                                        ZalvaZoBleScanInterface scanCallback) {
        super(context, scanCallback);
        // The timeout is set at construction, before any scan can start.
        super.setScanTimeOutTime(5);
    }


    @Override
    protected void bleDeviceScaned(BluetoothDevice aDevice, int bleSignal,
                                   byte[] scanRecord) {

        // With no callback registered, scan results and timeouts are dropped silently.
        if (getBleScanCallBack() != null) {
            getBleScanCallBack().bleDeviceScaned(aDevice.getName(),
                    aDevice.getAddress(), bleSignal, scanRecord);
        }
    }

    @Override
    protected void bleDeviceScanTimeOut() {
        if (getBleScanCallBack() != null)
            getBleScanCallBack().bleDeviceScanTimeOut();
    }


}
