/*
 * Exposes a ZalvaZoSWatchDataPack through the BLE data-packet adapter interface by passing each of
 * the four calls straight to the wrapped pack.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import cn.zalvazo.vigor.api.core.ZalvaZoBleDataPacketAdapter;

/**
 * 数据包适配器，包装一个 ZalvaZoSWatchDataPack
 *
 */
public class ZalvaZoSWatchDataPacketEntity implements ZalvaZoBleDataPacketAdapter {

    ZalvaZoSWatchDataPack mDataPacks;

    public ZalvaZoSWatchDataPacketEntity(ZalvaZoSWatchDataPack dataPack) {
        mDataPacks = dataPack;
    }

    @Override
    public int totalSize() {
        return mDataPacks.getTotalSize();
    }

    @Override
    public boolean hasNextPacket() {
        return mDataPacks.hasPackets();
    }

    @Override
    public byte[] getNextPacket() {
        // Returns null when the pack's file read failed, as well as the next packet otherwise.
        return mDataPacks.getNextPacket();
    }

    @Override
    public int getProgress() {
        return mDataPacks.getProgress();
    }

}
