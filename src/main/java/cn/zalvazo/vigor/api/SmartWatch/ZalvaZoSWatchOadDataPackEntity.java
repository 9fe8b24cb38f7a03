/*
 * Splits a byte array or a file into numbered 18-byte packets to send to the watch. Each packet
 * holds a 2-byte little-endian counter, left out for version reads, then up to 16 payload bytes;
 * unused bytes stay zero. For a file, the constructor reads a first chunk into mData. As
 * getNextPacket moves mCurSendPos through the total size, parts of that window are refilled from
 * the file at mLastReadPosition. hasNextPacket, isComplete and getProgress read the same send
 * position.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataPacketAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Random;

public class ZalvaZoSWatchOadDataPackEntity implements ZalvaZoBleDataPacketAdapter{
	/**
	 * Two counter bytes plus the 16-byte payload.
	 */
	final int PACKAGE_SIZE = 18;
	final int PAYLOAD_SIZE = 16;
	int mCurPacketNum      = 0;
	/**
	 * Offset of the next byte to send. It is -1 after reset until the first getNextPacket call.
	 */
	int mCurSendPos        = 0;
	byte[] mData;
	int mSize              = 0;
	byte[] mExternParam;
	/**
	 * File offset where the next read starts; each read moves it on.
	 */
	int mLastReadPosition  = 0;
	int mCommandType       = -1;
	boolean needResponse;
	public static final int OAD_COMMAND_READ_VERSION = 1;
	public static final int OAD_COMMAND_WRITE_FILE   = 2;
	boolean isNormalPacket = true; 
	boolean isReadFile     = false;
	boolean isReadFailed   = false;
	String  mFileName      = null;
	private Random updateRandom           = new Random();
	private int updateRate                = 0;
	private int rate;

	public ZalvaZoSWatchOadDataPackEntity(){
	}

	/**
	 * Takes the file length as the total to send, while only the first chunk goes into memory.
	 * Later bytes are read as sending reaches the end of the window.
	 */
	public ZalvaZoSWatchOadDataPackEntity(int commandType, String fileName){
		int fileSize        = 0;
		if (ZalvaZoStringUtils.isEmpty(fileName)) {
			mCurSendPos     = 0;
			Log.w("ZalvaZo_Api_Wrist_Android","ZalvaZoSWatchDataPack : fileName is null");
		}
		File f              = new File(fileName);
		if (!f.exists()) {
			mCurSendPos     = 0;
			Log.w("ZalvaZo_Api_Wrist_Android","ZalvaZoSWatchDataPack file is not exist : " + fileName);
		}
		else {
			fileSize        = (int) f.length();
			Log.w("ZalvaZo_Api_Wrist_Android","ZalvaZoSWatchDataPack file size : " + fileSize);
		}
		
		isReadFile          = true;
		mFileName           = fileName;
		byte[] dataBuffer   = readDatasFromFile(f, 1906);
		initDataPackets(commandType, dataBuffer, fileSize);
		
	}
	
	public ZalvaZoSWatchOadDataPackEntity(int commandType, byte[] data, int size){
		initDataPackets(commandType, data, size);
		isReadFile          = false;
	}

	/**
	 * Clears the counters and stores the data. A size above 10 MiB is replaced by 0.
	 */
	private void initDataPackets(int commandType, byte[] data, int size){
		reset();
		this.mCommandType   = commandType;
		if (data != null) {
			this.mSize      = size;
			if (data == null || mSize > 10*1024*1024) {
				Log.w("ZalvaZo_Api_Wrist_Android","Data size is too big! the max data size surpposed is  " + 10*1024*1024);
				this.mSize  = 0;
			}
		}
		this.mData          = data;
		Log.i("ZalvaZo_Api_Wrist_Android","Pack new data, dataSize= "+ mSize);
	}
	
	/**
	 * Used only for file-backed packs. Reads length more bytes from the file into the last length
	 * slots of mData.
	 */
	private void fillTailDataBuffer(int length){
		if (mData == null || !isReadFile || length <= 0) return ;
		File f              = new File(mFileName);
		byte[] dataBuffer   = readDatasFromFile(f, length);
		if (dataBuffer != null) {
			for (int pos = 0; pos < dataBuffer.length; pos++) {
				mData[mData.length -length + pos] = dataBuffer[pos];
			}
		}
		
	}
	
	
	/**
	 * Once the position inside the window is within one packet of its end, reads pos bytes from
	 * the file into the start of mData. That region has already been sent.
	 */
	private void fillDataBuffers(){
		if (mData == null) {
			return;
		}
		int pos = mCurSendPos % mData.length;
		if (!isReadFile || !(pos + PACKAGE_SIZE - 1 >= mData.length )) {
			return;
		}
		pos           = mCurSendPos % mData.length ;
		File f        = new File(mFileName);
		byte[] dataBuffer = readDatasFromFile(f, pos);
		if (dataBuffer != null) {
			for (int j = 0; j <dataBuffer.length; j++) {
				mData[j]  = dataBuffer[j];
			}
		}
		
	}
	
	/**
	 * Reads a single chunk from the last read offset and moves that offset on by the bytes read;
	 * a failure marks the pack failed, so getNextPacket sends none of the zero-filled buffer.
	 */
	private byte[] readDatasFromFile(File f, int length){
		byte[] dataBuffer = new byte[length];
		try {
			RandomAccessFile rf = new RandomAccessFile(f, "r");
			rf.seek(mLastReadPosition);
			
			int n               = 0;
			int readBytes;
			
			// The break means a single read call is made. Any bytes it does not fill stay zero.
			while((readBytes = rf.read(dataBuffer)) != -1){
				n              += readBytes;
				break;
			}
			mLastReadPosition   += n;
			rf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isReadFailed        = true;
		} catch (Exception e) {
			e.printStackTrace();
			isReadFailed        = true;
		}
		return dataBuffer;
	}
	
	
	public void setAckResponse(){
		isNormalPacket = false;
	}
	
	
	public void setNeedResponse(boolean need){
		needResponse   = need;
	}

	/**
	 * Sets the send position to -1, which getNextPacket turns into 0. The data, size and file
	 * offset are kept.
	 */
	public void reset(){
		mCurPacketNum  = 0;
		mCurSendPos    = -1;
		isNormalPacket = true;
		needResponse   = false;
		mCommandType   = -1;
		updateRate     = 0;
		rate           = 0;
		needResponse   = false;
		isNormalPacket = true;
	}
	
	public boolean isComplete(){
		return (mCurSendPos >= mSize);
	}
	
	public boolean hasPackets() {
		return (mCurSendPos < mSize);
	}

	
	@Override
	public int totalSize() {
		return getTotalSize();
	}
	
	@Override
	public boolean hasNextPacket() {
		return hasPackets();
	}
	
	public int getTotalSize(){
		return mSize;
	}
	
	/**
	 * Uses the same throttling as the unpacker's getProgress: the percent sent, or -1 when this
	 * call is skipped.
	 */
	@Override
	public int getProgress() {
		if (mSize > 0) {
			int progress       = (mCurSendPos * 100) / mSize; 			
			if (updateRate == 0 || ((progress - rate) > updateRate) || mCurSendPos == mSize) {
				this.rate      = updateRandom.nextInt(3);
				this.updateRate+= this.rate;
				return progress;
			}
		}
		return -1;
	}
	
	
	/**
	 * Copies up to 16 bytes from the current window position. If the copy would reach the end of
	 * the window, it takes the tail, wraps to the start for the rest, and refills the tail from
	 * the file. For example, with a 100-byte window at position 90, 10 bytes come from the tail
	 * and 6 from the start, and the position becomes 106.
	 */
	@Override
	public byte[] getNextPacket(){
		// The file could not be read: no packet, so the transfer fails.
		if (isReadFailed) {
			return null;
		}
		byte[] retVal = new byte[PACKAGE_SIZE];
		int index     = 0;
		
		if (mCommandType != OAD_COMMAND_READ_VERSION) {
			retVal[index++]     = (byte) mCurPacketNum;
			retVal[index++]     = (byte) (mCurPacketNum >> 8);			
		}
		
		if(mCurSendPos == -1){
			mCurSendPos       = 0;
		}
		
		int payloadLength     = mSize - mCurSendPos;
		
		// After everything has been sent, the packet still goes out with the counter and a zero
		// payload, and the counter does not advance.
		if(payloadLength > 0){
			if(payloadLength > PAYLOAD_SIZE){
				payloadLength = PAYLOAD_SIZE;
			}
			if((mCurSendPos % mData.length) + payloadLength < mData.length){
				System.arraycopy(mData, mCurSendPos % mData.length, retVal, index, payloadLength);
			}else{
				int dataCopy = mData.length - (mCurSendPos % mData.length);
				System.arraycopy(mData, mCurSendPos % mData.length, retVal, index, dataCopy);
				mCurSendPos += dataCopy;
				payloadLength -= dataCopy;
				System.arraycopy(mData, mCurSendPos % mData.length, retVal, index + dataCopy, payloadLength);
				fillTailDataBuffer(dataCopy);
			}
			mCurSendPos   += payloadLength;
			mCurPacketNum += 1;
		}
		// Checks for a refill only after the position has moved.
		fillDataBuffers();
		Log.i("ZalvaZo_Api_Wrist_Android","Packet "+ (mCurPacketNum-1) + " " +  ZalvaZoAppUtils.bytes2HexStr(retVal));
		return retVal;
	}
	
	public void setExternParm(byte[] param){
		mExternParam = param;
	}
}
