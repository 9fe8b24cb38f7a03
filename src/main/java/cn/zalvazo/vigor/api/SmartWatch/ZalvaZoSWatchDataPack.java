/*
 * Cuts an outgoing payload into 20-byte packets, each starting with a packet number. Packet 0
 * carries a flag byte, the 8-byte command header from getCommandPayload, the 4-byte total size and
 * up to 6 data bytes; every later packet carries up to 19 data bytes. The payload either sits
 * whole in the caller's array or is streamed from a file through a 1906-byte ring buffer. In that
 * buffer, mCurSendPos modulo the buffer length is the read index, and readDatasFromFile refills
 * slots that have already been sent. Callers build a pack, then alternate hasPackets and
 * getNextPacket, polling getProgress between packets.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Random;

public class ZalvaZoSWatchDataPack {
    /**
     * Every packet is exactly PACKAGE_SIZE bytes, even the last one; data bytes a packet does not
     * use stay zero.
     */
    final int PACKAGE_SIZE = 20;
    final int PAYLOAD_SIZE = PACKAGE_SIZE - 1;

    /**
     * In array mode this is the whole payload. In file mode it is a 1906-byte window where slot i
     * holds stream position p whenever p % 1906 == i.
     */
    byte[] mData;

    int mCurPacketNum = 0;
    /**
     * The number of payload bytes already placed in packets. reset sets it to -1, so hasPackets is
     * true even for an empty payload, and the first getNextPacket turns it into 0.
     */
    int mCurSendPos = 0;
    int mSize = 0;
    /**
     * The file offset for the next readDatasFromFile call. Each read advances it by the bytes
     * actually read, so successive refills continue through the file. reset does not touch it.
     */
    int mLastReadPosition = 0;

    int mCommandType = -1;
    int mCommandType2 = -1;
    int mSysControlType = -1;
    int mSysControlValue = -1;
    byte[] mExternParam;

    boolean isNormalPacket = true;
    boolean needResponse;
    boolean isReadFile = false;
    boolean isReadFailed = false;
    String mFileName = null;

    public ZalvaZoSWatchDataPack() {
    }

    /**
     * A missing file leaves the size at 0 and makes the first read fail, so getNextPacket returns
     * null. The initial 1906-byte read runs before initDataPackets, starting at file offset 0.
     */
    public ZalvaZoSWatchDataPack(int commandType, int sysControlType,
                                 int sysContorlValue, String fileName) {
        if (ZalvaZoStringUtils.isEmpty(fileName) == true) {
            mCurSendPos = 0;
            Log.w("ZalvaZo_Api_Wrist_Android",
                    "ZalvaZoSWatchDataPack : fileName is null");
        }

        int dataLength = 0;
        File file = new File(fileName);
        if (file.exists() == false) {
            mCurSendPos = 0;
            Log.w("ZalvaZo_Api_Wrist_Android",
                    "ZalvaZoSWatchDataPack file is not exist : " + fileName);
        } else {
            dataLength = (int) file.length();
            Log.w("ZalvaZo_Api_Wrist_Android",
                    "ZalvaZoSWatchDataPack file size : " + dataLength);
        }

        isReadFile = true;// 读文件数据模式,数据分段读入缓存
        this.mFileName = fileName;
        // 1906 = 6 + 100 * PAYLOAD_SIZE; 首包载荷6字节,之后每包都是PAYLOAD_SIZE
        initDataPackets(commandType, sysControlType, sysContorlValue,
                readDatasFromFile(file, 1906), dataLength);
    }

    /**
     * dataLength, not data.length, sets how many bytes are announced in the header and sent.
     */
    public ZalvaZoSWatchDataPack(int commandType, int sysControlType,
                                 int sysContorlValue, byte[] data, int dataLength) {
        this.initDataPackets(commandType, sysControlType, sysContorlValue,
                data, dataLength);
        isReadFile = false;// 设置为填充真实数据的模式
    }

    private void initDataPackets(int commandType, int sysControlType,
                                 int sysContorlValue, byte[] data, int dataLength) {
        // reset runs first, so command fields and counters start from their defaults. mSize is set
        // only when data is non-null; otherwise it keeps its current value, which is 0 on a new
        // pack.
        this.reset();
        mCommandType = commandType;
        mSysControlType = sysControlType;
        mSysControlValue = sysContorlValue;

        if (data != null) {
            mSize = dataLength;
            // A payload over 10 MiB (10,485,760 bytes) is announced and sent as size 0. The cap
            // also keeps mCurSendPos * 100 in getProgress at most 1,048,576,000, inside int range.
            if (data == null || dataLength > 10 * 1024 * 1024) {
                Log.w("ZalvaZo_Api_Wrist_Android",
                        "Data size is too big! the max data size surpposed is  "
                                + 10 * 1024 * 1024);
                mSize = 0;
            }
        }

        mData = data;
        Log.i("ZalvaZo_Api_Wrist_Android", "Pack new data, dataSize= " + mSize);
    }

    /**
     * Writes the next file bytes into the last origcount slots once a packet that crosses the
     * buffer end has consumed them. After the first 100 packets this reads 19 bytes into slots
     * 1887 to 1905.
     */
    private void fillTailDataBuffer(int origcount) {
        if (mData != null && isReadFile) {
            if (origcount > 0) {
                byte[] tailDatas = readDatasFromFile(new File(mFileName),
                        origcount);
                if (tailDatas != null) {
                    for (int i = 0; i < tailDatas.length; i++) {
                        mData[(mData.length - origcount) + i] = tailDatas[i];
                    }
                }
            }
        }
    }

    /**
     * When fewer than 19 unsent slots remain before the buffer end, reads curBufPos bytes into
     * slots 0 to curBufPos-1, all of which are already sent. Trace: the first packet ends at 6,
     * and 99 more reach 1887; since 1887 + 19 - 1 >= 1906, file bytes 1906 to 3792 go into slots 0
     * to 1886. The next packet's split copy plus fillTailDataBuffer(19) then completes the turn.
     */
    private void fillDataBuffers() {
        // An empty payload has no buffer position to take (% 0).
        if (mData != null && mData.length > 0) {
            int curBufPos = mCurSendPos % mData.length;
            if (isReadFile) {
                if (curBufPos + PACKAGE_SIZE - 1 >= mData.length) {
                    byte[] tailDatas = readDatasFromFile(new File(mFileName),
                            curBufPos);
                    if (tailDatas != null) {
                        for (int i = 0; i < tailDatas.length; i++) {
                            mData[i] = tailDatas[i];
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads up to origcount bytes with a single read call, starting at mLastReadPosition.
     */
    private byte[] readDatasFromFile(File file, int origcount) {
        // Bytes past a short read stay zero and are still returned in full; a failed read marks
        // the pack failed, so getNextPacket sends none of them.
        byte[] datas = new byte[origcount];
        RandomAccessFile rf;
        try {
            rf = new RandomAccessFile(file, "r");
            rf.seek(mLastReadPosition);

            int i = rf.read(datas);

            int readCount = 0;
            if (i != -1) {
                readCount += i;
            }

            mLastReadPosition += readCount;
            rf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isReadFailed = true;
        } catch (Exception e) {
            e.printStackTrace();
            isReadFailed = true;
        }

        return datas;
    }

    public void setAckResponse() {// 设置为回应包
        this.isNormalPacket = false;
    }

    public void setNeedResponse(boolean need) {
        needResponse = need;
    }

    public void setCommandType2(int commandType2) {
        mCommandType2 = commandType2;
    }

    ;

    /**
     * Clears the send state and the command fields, but leaves mData, mSize, the file read offset
     * and mExternParam unchanged.
     */
    public void reset() {// 重置为默认设置
        mCurPacketNum = 0;
        mCurSendPos = -1;
        this.isNormalPacket = true;
        needResponse = false;

        mCommandType = -1;
        mSysControlType = -1;
        mSysControlValue = -1;

        updateRate = 0;
        rate = 0;

        this.isNormalPacket = true;
        needResponse = false;
        mCommandType2 = ZalvaZoSWatchCommands.COMMAND_WRITE_OPERATION;
    }

    ;

    /**
     * Both checks compare against mSize only, so the -1 left by reset counts as unsent. An empty
     * pack therefore still yields one header packet.
     */
    public boolean isComplete() {
        return mCurSendPos >= mSize;
    }

    public boolean hasPackets() {
        return mCurSendPos < mSize;
    }

    public int getTotalSize() {
        return mSize;
    }


    private int updateRate = 0;
    private int rate = 0;
    private Random updateRandom = new Random();

    /**
     * Returns a percentage only on the first call, at completion, or when the percentage has moved
     * more than updateRate past the last random step; otherwise it returns -1. updateRate grows by
     * a random 0 to 2 with each report. Example: with mSize 1000, after the header packet the
     * value is 6 * 100 / 1000 = 0.
     */
    public int getProgress() {
        if (mSize > 0) {
            int progressRate = mCurSendPos * 100 / mSize;
            if (updateRate == 0
                    || progressRate - rate > updateRate
                    || mCurSendPos == mSize) {
                rate = updateRandom.nextInt(3);
                updateRate = updateRate + rate;
                return progressRate;
            }
        }
        return -1;
    }

    ;

    public byte[] getNextPacket() {// 跨越缓存尾部时 mCurSendPos 分两次前进, 合计 lenNew
        // The file could not be read: no packet, so the transfer fails.
        if (isReadFailed) {
            return null;
        }
        byte[] packet = new byte[PACKAGE_SIZE];
        packet[0] = (byte) mCurPacketNum;
        int pos = 1;
        int len = PAYLOAD_SIZE;
        // The header fills bytes 0 to 13 (number, flags, 8-byte command header, 4-byte size from
        // int2Bytes), which leaves 6 data bytes.
        if (mCurPacketNum == 0) {
            // 创建第一个包

            byte packetFlags = 0x00;// 包
            byte c = 0x00;// 小类
            byte s = 0x00;// 头指针
            byte s2 = 0x00;// 尾指针
            packetFlags |= c;
            packetFlags |= s;
            packetFlags |= s2;

            packetFlags = (byte) (0 | packetFlags);
            // Bit 0x40 marks an acknowledgement packet (setAckResponse) and bit 0x80 asks for a
            // response (setNeedResponse); no other flag bits end up set.
            packetFlags = (byte) ((0 | (isNormalPacket ? 0 : (byte) 0x40)) | packetFlags);
            packetFlags = (byte) ((needResponse ? 0x80 : 0) | packetFlags);
            packet[pos++] = packetFlags;
            byte[] commandPayload = getCommandPayload();
            System.arraycopy(commandPayload, 0, packet, pos, 8);
            pos += 8;
            byte[] dataSizePayload = ZalvaZoAppUtils.int2Bytes(mSize);
            System.arraycopy(dataSizePayload, 0, packet, pos, 4);
            pos += 4;
            len = 6;
        }
        // reset 后首次取包时从0开始发送
        if (mCurSendPos == -1) {
            mCurSendPos = 0;
        }
        // 剩余未发送的数据长度
        int lenNew = mSize - mCurSendPos;
        if (lenNew > 0) {
            // 剩余数据超过本包载荷时,截断为本包载荷长度
            if (lenNew > len) {
                lenNew = len;
            }
            // 如果发送位置与发送的长度的合小于 缓存大小,则将从发送位置开始的数据，复制到指定包中
            if (mCurSendPos % mData.length + lenNew < mData.length) {
                System.arraycopy(mData, mCurSendPos % mData.length, packet,
                        pos, lenNew);

            } else {// 发送位置与发送的长度的合不小于 缓存大小,则分两段复制 并 fillTailDataBuffer(int count)
                // 缓存中从发送位置到缓存尾的数据长度
                int datasInBuffer = (mData.length - mCurSendPos % mData.length);
                // 数据在缓存中的位置 到缓存尾，copy到到包中指定位置
                System.arraycopy(mData, mCurSendPos % mData.length, packet, pos,
                        datasInBuffer);

                // mCurSendPos 值改变
                mCurSendPos = mCurSendPos + datasInBuffer;

                // 数据在缓存的位置，  至新长度。  copy到 包中指定位置+剩余数据长度  处
                System.arraycopy(mData, mCurSendPos % mData.length, packet, pos
                        + datasInBuffer, lenNew - datasInBuffer);
                lenNew -= datasInBuffer;

                fillTailDataBuffer(datasInBuffer);// 填充缓存尾部的数据为接下来的数据

            }
            mCurSendPos += lenNew;
            // Numbers after the header run from 1 to 250 and then wrap to 1, since 250 % 250 + 1 =
            // 1, so 0 marks only the header. A packet carrying no data leaves the number
            // unchanged.
            mCurPacketNum = (mCurPacketNum % 250) + 1;
        }

        fillDataBuffers();// 填充缓存
        Log.i("ZalvaZo_Api_Wrist_Android",
                "Packet: " + ZalvaZoAppUtils.bytes2HexStr(packet));
        return packet;

    }

    public void setExternParm(byte[] parms) {
        this.mExternParam = parms;
    }

    /**
     * Bytes 0 to 3 are the command fields cut to a byte, so an unset -1 goes out as 0xFF. Bytes 4
     * to 7 are the first four bytes of the extern param, or zero without one. A non-null extern
     * param shorter than four bytes makes arraycopy throw.
     */
    private byte[] getCommandPayload() {
        byte[] payload = new byte[8];
        payload[0] = (byte) mCommandType;
        payload[1] = (byte) mCommandType2;
        payload[2] = (byte) mSysControlType;
        payload[3] = (byte) mSysControlValue;
        if (mExternParam != null) {
            System.arraycopy(mExternParam, 0, payload, 4, 4);
        }
        return payload;
    }

}
