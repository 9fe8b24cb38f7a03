package cn.zalvazo.vigor.api.callback;

/**
 * Data the wristband sends: command feedback, health records, raw data, battery level and status.
 * Times are UTC seconds.
 */
public interface ZalvaZoHealthDatasInterface {

	/**
	 * Feedback on a command sent to the wristband; extParams holds any extra bytes.
	 */
	void onSysControlReceived(int commandType, int sysControlType, int value, byte[] extParams);

	void onSportDataReceived(int totalDataSize, int walkingTotalSteps, int type, int utcSeconds, int extra);

	void onSleepDataReceived(int totalDataSize, int dailySleepAmount, int sleepType, int utcSeconds);

	void onHeartRateDataReceived(int totalDataSize, int heartRate, int utcSeconds);

	/**
	 * Raw data, handed on as received.
	 */
	void onDatasReceived(byte[] datas);

	void onBatteryLevelReceived(int level);

	void onDeviceStatusReceived(int status);
}
