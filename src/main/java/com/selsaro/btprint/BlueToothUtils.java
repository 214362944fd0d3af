/*
 * Turns the default Bluetooth adapter on or off and reports its state; a device without Bluetooth
 * always reads as off.
 */
package com.selsaro.btprint;

import android.bluetooth.BluetoothAdapter;

public class BlueToothUtils {

	/**
	 * 打开蓝牙
	 * @param wait true 时等待蓝牙开启（最多 5 秒）
	 * @return 1--蓝牙已开启 0--未开启
	 */
	public static int openBlueTooth(boolean wait) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return 0;
		}
		if (!adapter.isEnabled()) {
			adapter.enable();
			// Polls every 100 ms at most 50 times (5 s in all), stopping early once the adapter is
			// up or the sleep is interrupted.
			for (int i = 0; wait && i < 50 && !adapter.isEnabled(); i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// With wait false this reads the state right after enable was requested, and enabling is
		// asynchronous, so it may still read 0.
		return adapter.isEnabled() ? 1 : 0;
	}

	public static boolean isOpen() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void closeBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.disable();
		}
	}
}
