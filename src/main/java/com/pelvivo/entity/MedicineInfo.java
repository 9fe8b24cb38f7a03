/*
 * Plain holder of a medicine's name, count and mode string; fields are package-visible and set
 * without any checks.
 */
package com.pelvivo.entity;

/**
 * 药品信息：名称、数量、单位，按 "name:num:mode" 拼接，多条以 ";" 分隔
 */
public class MedicineInfo
{
	String name;
	int num;
	String mode;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNum()
	{
		return num;
	}

	public void setNum(int num)
	{
		this.num = num;
	}

	public String getMode()
	{
		return mode;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}
}
