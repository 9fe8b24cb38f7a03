package cn.zalvazo.vigor.api.core;

/**
 * 
* Description 数据打包适配器接口
 */
public  interface ZalvaZoBleDataPacketAdapter{
	
	/**
	 * 
	* Description 数据的总長度
	* return
	 */
	public int totalSize();
	/**
	 * 
	* Description 是否存在下一个数据包
	* return
	 */
	public boolean hasNextPacket();
	/**
	 * 
	* Description 获取打包数据的进度
	* return
	 */
	public int getProgress();
	
	/**
	 * Returns the bytes of the next packet to send, or null when they can't be had (the transfer
	 * then fails); callers check hasNextPacket first.
	 */
	public byte[] getNextPacket();
}
