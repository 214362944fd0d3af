/*
 * Keeps the application context from init for dp2px and toast, so init must run before either of
 * them; subZeroAndDot trims decimal strings on its own.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;

import com.selsaro.scanGoods.ToastUtil;

public class CommonUtils {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static int dp2px(int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 15dp at density 2.75 is
		// 41.25, so the result is 41.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void toast(String msg) {
		ToastUtil.showToast(context, msg);
	}

	/**
	 * 去掉小数末尾的 0 和小数点："12.50" 为 "12.5"，"12.00" 为 "12"
	 */
	public static String subZeroAndDot(String s) {
		// The dot check leaves "100" unchanged, and "0.00" still trims down to "0".
		if (s != null && s.indexOf('.') > 0) {
			s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return s;
	}
}
