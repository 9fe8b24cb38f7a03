package cn.zalvazo.vigor.api.core;

import java.util.UUID;

/**
 * 
* Description 接收状态信息 逻辑处理接口
 */
public interface ZalvaZoBleDataUnPacketAdapter {
	
	
	/**
	 * 
	* Description 通过UUID标识硬件响应的服务UUid
	* return
	 */
	public UUID getResponseServiceUUid();
	
	/**
	 * 
	* Description 通过UUID标识硬件响应的特征值UUid
	* return
	 */
	public UUID getResponseCharacterUUid();
	/**
	 * 
	* Description 获取传送的数据人的总大小
	* return
	 */
	public int getTotalDataSize();
	
	/**
	 * 
	* Description 获取总的包数量
	* @return
	 */
	public int getTotalPacketNum();
	
	/**
	 * 
	* Description 判断是否此包丢失
	* @return
	 */
	public boolean isLostPacket();
	/**
	 * 
	* Description  返回数据接收的状态
	* @return  true 接收完成
	* 		           false 未完成
	 */
	public boolean isComplete();
	/**
	 * 
	* Description 获取解析后的原始数据
	* @return
	 */
	public byte[] getResponseDatas();
	/**
	 * 
	* Description 解析封包数据
	* @param dataPacket
	* @return true 解析完成
	* 		         false 解析失败
	 */
	public boolean unpackPacket(byte[] dataPacket);
	/**
	 * 
	* Description 获取数据接收的进度
	* @return
	 */
	public int getProgress();
	
	/**
	 * 
	* Description 是否需要回复信息
	* @return
	 */
	public boolean isNeedResponse();
}
