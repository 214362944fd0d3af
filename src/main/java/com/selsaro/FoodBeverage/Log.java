/*
 * Sends messages to logcat under one tag; d1 also hands each message to FileUtils.saveLog.
 */
package com.selsaro.FoodBeverage;

/**
 * 日志：d 只打印，d1 同时保存到 tfhelper/log
 */
public class Log {
	private static final String TAG = "FoodBeverage";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void d1(String msg) {
		d(msg);
		FileUtils.saveLog(msg);
	}
}
