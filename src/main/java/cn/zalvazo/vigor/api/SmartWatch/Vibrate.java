package cn.zalvazo.vigor.api.SmartWatch;

/**
 * Vibration setting for setVibrate(String, Vibrate).
 */
public class Vibrate {
}
