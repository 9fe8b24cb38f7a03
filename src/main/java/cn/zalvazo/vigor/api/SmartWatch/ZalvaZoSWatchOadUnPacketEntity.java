/*
 * Handles the reply to a firmware version read. unpackPacket logs each byte as hex and passes the
 * raw bytes to the ZalvaZoBleOsdVersionInterface callback when one was given. Every other method
 * returns a constant: no loss, no acknowledgement, no progress, zero sizes and counts, and
 * complete from the start. As a result, no response bytes or UUIDs are ever produced.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleOsdVersionInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDataUnPacketAdapter;

import java.util.UUID;

public class ZalvaZoSWatchOadUnPacketEntity implements ZalvaZoBleDataUnPacketAdapter {

	private ZalvaZoBleOsdVersionInterface mCallback;
	public ZalvaZoSWatchOadUnPacketEntity(ZalvaZoBleOsdVersionInterface callback) {
		this.mCallback  = callback;
	}
	
	/**
	 * Returns false even after the callback has run.
	 */
	@Override
	public boolean unpackPacket(byte[] datas) {
		StringBuilder testBuffer = new StringBuilder();
		for (int i = 0; i < datas.length; i++) {
			testBuffer.append(String.format("0x%02x ", datas[i]));
		}
		Log.i("ZalvaZo_Api_Wrist_Android","recv Test Data : " + testBuffer.toString());
		if (mCallback  != null) {
			mCallback.onOsdVersionRead(datas);
		}

		return false;
	}

	@Override
	public boolean isLostPacket() {
		return false;
	}

	@Override
	public boolean isNeedResponse() {
		return false;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public byte[] getResponseDatas() {
		return null;
	}

	@Override
	public UUID getResponseCharacterUUid() {
		return null;
	}

	@Override
	public UUID getResponseServiceUUid() {
		return null;
	}

	@Override
	public int getProgress() {
		return 0;
	}

	@Override
	public int getTotalDataSize() {
		return 0;
	}

	@Override
	public int getTotalPacketNum() {
		return 0;
	}

}
