package cn.zalvazo.vigor.api.SmartWatch;

/**
 * The wristband's vibration pattern, sent as its index.
 */
public class VibrateMode {
    private int index;

    /**
     * The index is stored as given; no range is checked here.
     */
    public VibrateMode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
