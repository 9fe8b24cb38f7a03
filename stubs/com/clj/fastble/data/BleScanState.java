// Stand-in for FastBle's com.clj.fastble.data.BleScanState (the library is not served here):
// the scan state BleManager.getScanSate() reports; callers test getCode() == 1 for "scanning".
package com.clj.fastble.data;

public enum BleScanState {

    STATE_IDLE(-1),
    STATE_SCANNING(1);

    private final int code;

    BleScanState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
