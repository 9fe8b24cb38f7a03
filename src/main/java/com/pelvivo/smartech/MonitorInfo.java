/*
 * Plain serializable record of one temperature reading: when it was created, whose it is and its
 * value, with time and value kept as the strings the server sent. MonitorActivity fills it through
 * the setters and parses both strings later.
 */
package com.pelvivo.smartech;

import java.io.Serializable;

/**
 * 体温详细
 */
public class MonitorInfo implements Serializable {
	public String createTime;
	/**
	 * Boxed, so MonitorActivity compares it with equals rather than by value.
	 */
	public Integer userId;
	public String temData;

	public MonitorInfo() {
		super();
	}

	/**
	 * The int user id is autoboxed into the Integer field.
	 */
	public MonitorInfo(String createTime, int userId, String temData) {
		super();
		this.createTime = createTime;
		this.userId = userId;
		this.temData = temData;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getTemData() {
		return temData;
	}

	public void setTemData(String temData) {
		this.temData = temData;
	}

	@Override
	public String toString() {
		return "MonitorInfo [createTime=" + createTime + ", userId=" + userId + ", temData=" + temData + "]";
	}

}
