/*
 * Holds Bluetooth advertising settings as four single bytes plus two 2-byte intervals, and packs
 * them into a fixed 8-byte block with toBytes. The interval setters keep the caller's array
 * itself.
 */
package cn.zalvazo.vigor.api.SmartWatch;

/**
 * 蓝牙广播参数配置
 *
 */
public class BleAdvParam {
    byte latency; //slave delay
    byte action; //action
    byte update; //动作广播时间
    byte timeout;  //配对连接广播持续时间
    byte[] maxinterval;  // 普通广播最大间隔,2字节
    byte[] mininterval; // 普通广播最小间隔,2字节

    public BleAdvParam() {
    }

    public byte getLatency() {
        return latency;
    }

    public void setLatency(byte latency) {
        this.latency = latency;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public byte getUpdate() {
        return update;
    }

    public void setUpdate(byte update) {
        this.update = update;
    }

    public byte getTimeout() {
        return timeout;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public byte[] getMaxinterval() {
        return maxinterval;
    }

    public void setMaxinterval(byte[] maxinterval) {
        this.maxinterval = maxinterval;
    }

    public byte[] getMininterval() {
        return mininterval;
    }

    public void setMininterval(byte[] mininterval) {
        this.mininterval = mininterval;
    }

    public byte[] toBytes()
    {
        // Layout: bytes 0 to 3 are latency, action, update and timeout, bytes 4 to 5 the max
        // interval and bytes 6 to 7 the min interval.
        byte [] bytes = new byte[8];
        bytes[0] =  latency;
        bytes[1] =  action;
        bytes[2] =  update;
        bytes[3] =  timeout;
        // An interval that is null or not exactly two bytes long leaves its two slots zero. For
        // example, a 3-byte array is skipped whole rather than cut to two bytes.
        if(maxinterval != null && maxinterval.length == 2)
        {
            bytes[4] = maxinterval[0];
            bytes[5] = maxinterval[1];
        }

        if(mininterval != null && mininterval.length == 2)
        {
            bytes[6] = mininterval[0];
            bytes[7] = mininterval[1];
        }

        return  bytes;
    }


}
