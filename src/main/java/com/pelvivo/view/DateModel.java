package com.pelvivo.view;

/**
 * 日历中的一天：month 为 1-12。toString 给出补零的 "yyyy-MM-dd"。
 */
public class DateModel {
	public int year;
	public int month;
	public int day;

	@Override
	public String toString() {
		// 2024, 3, 5 gives "2024-03-05".
		return String.format("%04d-%02d-%02d", year, month, day);
	}
}
