/*
 * Puts a multi-packet stream from the watch back together and hands its contents to a
 * ZalvaZoHealthDatasInterface callback. unpackPacket takes packets in sequence order. From the
 * header packet, numbered 0, it reads the command, the acknowledgement flag and the total size. It
 * then passes each payload to parseDatas, which routes it by the command type stored from that
 * header. Sensor data goes through a small carry-over buffer that cuts it into 8-byte records for
 * the sport, sleep and heart-rate callbacks. isLostPacket, isNeedResponse and getResponseDatas
 * read the same sequence and position fields to decide when an acknowledgement is sent and what it
 * contains.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataUnPacketAdapter;

import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ZalvaZoSWatchDataUnPacketEntity implements ZalvaZoBleDataUnPacketAdapter{
	
	private static final String TAG          = "ZalvaZo_Api_Wrist_Android";	
	/**
	 * Total payload size announced by the header packet; it stays 0 until a header is accepted.
	 */
	private int mDataSize                    = 0;
	private int mPacketNum                   = 0;
	/**
	 * Counts accepted packets. isNeedResponse reduces it modulo 10 to request an acknowledgement
	 * on every tenth packet.
	 */
	private int mResponseIndex               = 0;
	/**
	 * Last accepted sequence number. Starting at -1 makes the first expected number -1 % 250 + 1 =
	 * 0, which is the header.
	 */
	private int mPrePacketNum                = 0;
	/**
	 * Payload bytes consumed so far; unpackPacket trims the last packet so this never passes
	 * mDataSize.
	 */
	private int mDataRecPos                  = 0;
	private int mTotalPacketNum              = 0;
	private int mLostPacketNum               = 0;
	private boolean misLostPacket            = false;
	private boolean mNeedResponse            = false;
	private int rate;
	/**
	 * Length of one sensor record in bytes.
	 */
	private static final int DATA_OFFSET_SIZE= 8;
	/**
	 * Index of the count byte. Indexes 0 to 50 hold the waiting data.
	 */
	private static final int DATA_BUFFER_SIZE_FLAG = 51;
	// the last byte holds the number of buffered bytes
	private byte[] mDataBuffer = new byte[DATA_BUFFER_SIZE_FLAG + 1];
	private Random updateRandom           = new Random();
	/**
	 * Threshold used by getProgress. Each reported value raises it by a random 0 to 2, which
	 * limits how often progress is reported.
	 */
	private int updateRate                = 0;
	public int mSysControlType;
	public int mCommandType;
	
	private ZalvaZoHealthDatasInterface mDataCallBack = null;
	
	public ZalvaZoSWatchDataUnPacketEntity(){
		this.mDataRecPos                  = 0;
		this.mDataSize                    = 0;
		resetDataCounter();
	}
	
	private void resetDataCounter(){
		mPrePacketNum                     = -1;
		mPacketNum                        = -1;
		misLostPacket                     = false;
		mResponseIndex                    = 0;
		mTotalPacketNum                   = 0;
		mLostPacketNum                    = 0;
		updateRate                        = 0;
		rate                              = 0;
	}
	
	public void setZalvaZoHealthDatasInterface(ZalvaZoHealthDatasInterface callBack){
		this.mDataCallBack                = callBack;
	}

	/**
	 * Reads the command from header byte 0 and the sub-type from byte 2 into the fields that
	 * parseDatas switches on. Four cases return true: a system control whose sub-type is not 255,
	 * a media command, a sensor read and a notification write. In each of these, byte 3 is passed
	 * to the callback as the value and bytes 4 to 7 as extra data. Every other command returns
	 * false.
	 */
	private boolean parseCommands(byte[] dataCmds){
		mSysControlType                   = dataCmds[2] & 0xFF;
		mCommandType                      = dataCmds[0] & 0xFF;
		final int sysControlType          = mSysControlType;
		final int commandType             = mCommandType;
		boolean isSysFeedBack             = false;
		if (commandType == ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL 
				&& sysControlType!= 255) {
			isSysFeedBack                 = true;
		}
		else if (commandType == ZalvaZoSWatchCommands.COMMAND_MEDIA_CONTROL) {
			isSysFeedBack                 = true;
		}
		else if (commandType == ZalvaZoSWatchCommands.COMMAND_READ_SENSOR_DATA) {
			isSysFeedBack                 = true;
		}
		else if (commandType == ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG) {
			isSysFeedBack                 = true;
		}
		if (isSysFeedBack) {
			byte[] temps                  = new byte[4];
			System.arraycopy(dataCmds, 4, temps, 0, 4);
			if (mDataCallBack != null) {
				mDataCallBack.onSysControlReceived(commandType, sysControlType, dataCmds[3]&0xFF, temps);
			}
			Log.w(TAG, "sysControlType: " + String.format("0x%02x", sysControlType)+ "  value: " + (dataCmds[3]&0xFF));
			return true;
		}
		return false;
		
	}
	
	/**
	 * Appends the chunk after the bytes left over from earlier chunks, then hands on every
	 * complete 8-byte record at the front. The first byte picks the handler: high nibble 0x4 goes
	 * to sleep, 0x80 to heart rate, 0x85 is dropped, and anything else counts as sport. For
	 * example, 5 leftover bytes plus a 12-byte chunk make 17: two records are handled and the
	 * count becomes 17 % 8 = 1.
	 */
	private void addDataToBuffer(byte[] data, int offset, int length){
		final int dataSize                = DATA_OFFSET_SIZE;
		int dataLength                    = mDataBuffer[DATA_BUFFER_SIZE_FLAG];
		int totalLength                   = length + dataLength;
		// A chunk that would push the total past 51 bytes is dropped whole, and the leftover count
		// stays unchanged.
		if(totalLength > mDataBuffer.length - 1){
			return;
		}
		for (int i=0;i<length;i++) {
			mDataBuffer[dataLength+i]     = data[offset + i];
		}
		int recordCount                   = totalLength / dataSize;
		if (recordCount > 0) {
			for (int j=0;j<recordCount;j++) {
				if ((mDataBuffer[0] & 0xf0) == 0x40) {
					addSleepData(mDataBuffer, dataSize);
					deleteDataBuffer(dataSize);
				}
				else if ((mDataBuffer[0]&0xff) == 0x85) {
					deleteDataBuffer(dataSize);
				}
				else if((mDataBuffer[0]&0xff) == 0x80){
					addHeartRateData(mDataBuffer, dataSize);
					deleteDataBuffer(dataSize);
				}
				else {
					addSportData(mDataBuffer, dataSize);
					deleteDataBuffer(dataSize);
				}
			}
			mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) (totalLength % dataSize);
		}else {
			mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) totalLength;
		}
	}
	
	/**
	 * Decodes a record as follows: byte 0 is the type, bytes 1 to 4 are seconds, byte 5 is passed
	 * last, and bytes 6 and 7 are the steps. The default zone's raw offset, without daylight
	 * saving, is taken off the seconds. At UTC+8 that is 480 minutes * 60 = 28800.
	 */
	private void addSportData(byte[] data, int size){
		if (mDataCallBack != null) {
			int type                       = ZalvaZoStringUtils.byteArrayToBasicType(data, 0, 1);
			int second                     = (int) (ZalvaZoStringUtils.byteArrayToBasicType(data, 1, 4) 
												- TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS) * 60);
			int walkingTotalSteps          = ZalvaZoStringUtils.byteArrayToBasicType(data, 6, 2);
			mDataCallBack.onSportDataReceived(getTotalDataSize(), walkingTotalSteps, 
					type, second, (ZalvaZoStringUtils.byteArrayToBasicType(data, 5, 1)));	
		}
	}
	
	/**
	 * Uses the same layout as a sport record, except the type is the low nibble of byte 0 and
	 * bytes 6 and 7 hold the daily sleep amount. Byte 5 is not read.
	 */
	private void addSleepData(byte[] data, int size){
		if (mDataCallBack != null) {
			int sleepType                  = (ZalvaZoStringUtils.byteArrayToBasicType(data, 0, 1)&0xF);
			int second                     = (int) (ZalvaZoStringUtils.byteArrayToBasicType(data, 1, 4) 
												- TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS) * 60);
			int dailySleepAmount           = ZalvaZoStringUtils.byteArrayToBasicType(data, 6, 2);
			mDataCallBack.onSleepDataReceived(getTotalDataSize(), dailySleepAmount, sleepType, second);	
		}
	}
	
	/**
	 * Bytes 1 to 4 give the time, shifted by the zone offset as for sport records, and bytes 6 and
	 * 7 give the rate. Bytes 0 and 5 are not read.
	 */
	private void addHeartRateData(byte[] data, int size){
		if (mDataCallBack != null) {
			int second                     = (int) (ZalvaZoStringUtils.byteArrayToBasicType(data, 1, 4) 
												- TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS) * 60);
			int heartRate                  = ZalvaZoStringUtils.byteArrayToBasicType(data, 6, 2);
			mDataCallBack.onHeartRateDataReceived(getTotalDataSize(), heartRate, second);
		}
	}
	
	/**
	 * Copies only the payload slice, so the callback gets exactly length bytes with the packet
	 * header removed.
	 */
	private void parseTestDatas(byte[] datas, int offset, int length){
		if (mDataCallBack != null) {
			byte[] dataBuffer          = new byte[length];
			System.arraycopy(datas, offset, dataBuffer, 0, length);
			mDataCallBack.onDatasReceived(dataBuffer);
		}
	}

	/**
	 * Routes by the command stored from the last header, so every later packet is handled the same
	 * way. Firmware-version replies and test commands go out raw, sensor reads go to the record
	 * buffer, and other commands are ignored.
	 */
	private void parseDatas(byte[] datas, int offset, int length) {
		switch (mCommandType) {
		case ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL:
			if(mSysControlType == ZalvaZoSWatchCommands.SYS_CONTROL_FIRMWARE_VERSION){
				parseTestDatas(datas, offset, length);
			}
			break;
		case ZalvaZoSWatchCommands.COMMAND_READ_SENSOR_DATA:
			addDataToBuffer(datas, offset, length);
			break;
			
		case ZalvaZoSWatchCommands.COMMAND_TEST:
			parseTestDatas(datas, offset, length);
			break;

		default:
			break;
		}
	}

	/**
	 * Shifts the data bytes left by size, which drops the record just handled. The count byte at
	 * index 51 is left alone, and the last size slots keep stale copies that the count makes the
	 * code ignore.
	 */
	private void deleteDataBuffer(int size){
		for(int j=size;j<DATA_BUFFER_SIZE_FLAG;j++){
			mDataBuffer[j-size]            = mDataBuffer[j];
		}
	}
	
	/**
	 * When a gap was seen, this also clears the acknowledgement counter, so the ten-packet cycle
	 * starts again. getResponseDatas calls it as well.
	 */
	@Override
	public boolean isLostPacket() {
		if (misLostPacket == true){
			mResponseIndex                 = 0;
		}
		return misLostPacket;
	}

	/**
	 * Returns the percent received, or -1 when this call should not report. A value is reported on
	 * the first call, at completion, or when progress minus the last random step is above the
	 * threshold. For example, 40% with rate 2 and threshold 30 is reported, because 38 > 30.
	 */
	@Override
	public int getProgress() {
		if (mDataSize > 0) {
			int progress                   = (mDataRecPos * 100) / mDataSize;
			if (updateRate == 0 || ((progress - rate) > updateRate) || mDataRecPos == mDataSize) {				
				this.rate                  = updateRandom.nextInt(3);
				this.updateRate           += this.rate;
				return progress;
			}
		}
		return -1;
	}

	/**
	 * Accepts only the expected sequence number. After the header 0, numbers run 1 to 250 and then
	 * wrap to 1, because 250 % 250 + 1 = 1.
	 */
	@Override
	public boolean unpackPacket(byte[] datas) {
		if (datas == null || datas.length == 0){
			return false;
		}
		
		Log.i(TAG, "header datas: " + ZalvaZoAppUtils.bytes2HexStr(datas));
		int currentNum                    = datas[0]& 0xFF;
		int payloadLength                 = datas.length - 1;
		// A gap leaves mPrePacketNum unchanged, so the next packet accepted must still carry the
		// number that was expected.
		if(currentNum != (mPrePacketNum % 250 + 1)){
			misLostPacket                 = true;
			Log.e(TAG, "Lost packets!! currentNum=" + currentNum + " previousNum=" + mPrePacketNum); 
			mLostPacketNum                += 1;
			return false;
		}
		// A header packet needs 14 bytes: a sequence byte, a flag byte, 8 command bytes and 4 size
		// bytes.
		if(currentNum == 0 && datas.length < 14){
			Log.e(TAG, "invalid header package: length=" + datas.length);
			return false;
		}
		misLostPacket                     = false;
		mPacketNum                        = currentNum;
		mPrePacketNum                     = mPacketNum;
		mResponseIndex                    += 1;
		int payloadStart                  = 1;
		if(currentNum == 0){
			// The top bit of byte 1 turns on acknowledgements every tenth packet.
			mNeedResponse                 = (datas[1] & 0x80) > 0;
			final byte[] headers          = new byte[8];
			final byte[] dataSizes        = new byte[4];
			System.arraycopy(datas, 2, headers, 0, headers.length);
			parseCommands(headers);
			System.arraycopy(datas, 10, dataSizes, 0, dataSizes.length);
			mDataSize                     = (int) ZalvaZoAppUtils.byteArrayToBasicType(dataSizes, 4);
			Log.i(TAG, "valid package!! datasize=" + mDataSize + "  needRresponse: " + mNeedResponse);
			// The header's own payload is whatever follows byte 13: length - 1 - 8 - 4 - 1.
			payloadLength                 -= headers.length + dataSizes.length + 1;
			payloadStart                  = 14;
			Log.i("Test", "header datas: " + ZalvaZoAppUtils.bytes2HexStr(datas));
		}
		Log.i(TAG, "unpackPacket: currentPos= " + mDataRecPos + " dataSize= " + mDataSize + " packetNum= " + mPacketNum + " totalPacketNum= " + mTotalPacketNum+" lostPacketTimes= " +mLostPacketNum); 
		
		// Rejects the packet when no header has given a size, or when the position has already
		// passed the size.
		if(mDataRecPos > mDataSize || mDataSize < 1){
			Log.e(TAG, "invalid package: RecPos=" + mDataRecPos + "/" + mDataSize); 
			return false;
		}
		// Trims the last payload so the position lands exactly on mDataSize, which isComplete and
		// the acknowledgement checks compare against. For example, size 100, position 90 and a
		// 19-byte payload leave 10 bytes.
		if(mDataRecPos + payloadLength >= mDataSize){
			payloadLength                 = mDataSize - mDataRecPos;
		}
		mDataRecPos                      += payloadLength;
		parseDatas(datas, payloadStart, payloadLength);
		mTotalPacketNum += 1;
		return true;
	}

	@Override
	public boolean isComplete() {
		// Also true when no size has been announced.
		return (mDataRecPos == mDataSize || mDataSize == 0);
	}

	/**
	 * Wraps the counter into 0 to 9. It requests an acknowledgement when the flag is set and the
	 * counter is 0, which happens after the 10th, 20th and so on accepted packet. It always
	 * requests one once all data has arrived.
	 */
	@Override
	public boolean isNeedResponse() {
		mResponseIndex = mResponseIndex % 0xa;
		return (mNeedResponse && mResponseIndex == 0) || mDataRecPos == mDataSize;
	}
	
	@Override
	public int getTotalPacketNum() {
		return mTotalPacketNum;
	}

	@Override
	public int getTotalDataSize() {
		return mDataSize;
	}

	/**
	 * Builds a 4-byte acknowledgement: 0x00, 0x40, the last accepted sequence number, and a
	 * status. The status is 1 after a gap, 0xfe when all data has arrived, and 0 otherwise.
	 */
	@Override
	public byte[] getResponseDatas() {
		final byte[] feedBacks            = new byte[4];
		feedBacks[0]                      = 0x00;
		feedBacks[1]                      = 0x40;
		feedBacks[2]                      = (byte)mPrePacketNum;
		if(isLostPacket()){
			feedBacks[3] = 1;
		}
		else if(mDataRecPos == mDataSize){
			feedBacks[3] = (byte)0xfe;
		}else{
			feedBacks[3] = 0;
		}
		Log.i(TAG, "getResponseDatas: " + ZalvaZoAppUtils.bytes2HexStr(feedBacks));
		return feedBacks;
	}

	/**
	 * The acknowledgement is written to the band's write-data characteristic on this service.
	 */
	@Override
	public UUID getResponseServiceUUid() {
		return ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE;
	}

	@Override
	public UUID getResponseCharacterUUid() {
		return ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_WRITE_DATA;
	}
	
}
