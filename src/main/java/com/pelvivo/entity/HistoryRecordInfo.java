/*
 * Holds one medication record for a patient: a dosing status, the patient id, the day as a string
 * and an extra integer flag. It has getters, setters and a readable toString.
 */
package com.pelvivo.entity;

/**
 * 用药记录信息实体类
 * 
 */
public class HistoryRecordInfo
{
	/** 用药情况 */
	int isDose;
	/** 患者ID */
	int userId;
	/** 用药日期 */
	String createDay;
	int tempFlag;
	
	public int getIsDose()
	{
		return isDose;
	}

	public void setIsDose(int isDose)
	{
		this.isDose = isDose;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getCreateDay()
	{
		return createDay;
	}

	public void setCreateDay(String createDay)
	{
		this.createDay = createDay;
	}

	public int getTempFlag()
	{
		return tempFlag;
	}

	public void setTempFlag(int tempFlag)
	{
		this.tempFlag = tempFlag;
	}

	/**
	 * This is the only constructor, so every field must be supplied when a record is created.
	 * tempFlag is stored here without being interpreted.
	 */
	public HistoryRecordInfo(int isDose, int userId, String createDay, int tempFlag)
	{
		super();
		this.isDose = isDose;
		this.userId = userId;
		this.createDay = createDay;
		this.tempFlag = tempFlag;
	}

	@Override
	public String toString() {
		return "HistoryRecordInfo [isDose=" + isDose + ", userId=" + userId
				+ ", createDay=" + createDay + ", tempFlag=" + tempFlag + "]";
	}

}
