package cn.zalvazo.vigor.api.callback;

/**
 * Audio sent by the wristband: start, every raw packet, then finish or error (timeout).
 */
public interface ZalvaZoBleAudioDatasInterface {

	void onAudioDatasStart();

	/**
	 * Called once per packet, between onAudioDatasStart and onAudioDatasFinish or onAudioDatasErr.
	 */
	void onAudioDatas(byte[] rawPacket);

	void onAudioDatasFinish();

	void onAudioDatasErr();
}
