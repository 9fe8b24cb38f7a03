package cn.zalvazo.vigor.api.callback;

/**
 * Firmware version reply of an OAD version read.
 */
public interface ZalvaZoBleOsdVersionInterface {

	/**
	 * datas holds the version reply bytes as the wristband sent them.
	 */
	void onOsdVersionRead(byte[] datas);
}
