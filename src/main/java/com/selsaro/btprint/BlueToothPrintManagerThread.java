/*
 * Runs one background looper thread that owns the printer connection and serves requests posted
 * through sendMsg. msg.what picks the request: 7 auto-connect, 6 print, 8 connect, 9 disconnect,
 * 10 quit, and 16 restart Bluetooth and reconnect. Requests run one at a time on this thread, so a
 * print never overlaps a connect. Results of 8 and 16 go to each registered subscriber Handler: 5
 * for success, and 16 or 6 for failure. The static connected flag follows the
 * BTPrinterCommunication link and is cleared after a print that leaves the link closed.
 */
package com.selsaro.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * 蓝牙管理线程类，通过传入蓝牙打印内容，完成蓝牙打印
 * */
public class BlueToothPrintManagerThread extends Thread {

	// 蓝牙打印管理线程实例
	private static volatile BlueToothPrintManagerThread mInstance = null;

	/**
	 * Set in run(). Message 10 quits it, so the loop ends on its own thread after the requests
	 * queued before that message.
	 */
	private Looper mLooper;

	// 蓝牙连接状态标志
	private static volatile boolean mIsConnected = false;

	// 已连接的蓝牙的设备名
	private String mConnectedDeviceName = null;

	// 已连接的蓝牙的设备地址
	private String mConnectedDeviceAddress = null;

	// 订阅者HANDLER ArrayList
	private static ArrayList<Handler> mSubscribeHandlers = new ArrayList<Handler>();

	// 蓝牙打印管理线程消息处理器
	private Handler mHandler = null;

	/**
	 * Holds, in order, the messages sent before run() created mHandler.
	 */
	private final ArrayList<Message> mUnhandleMsgs = new ArrayList<Message>();

	// 蓝牙打印机控制类
	private BTPrinterCommunication mBTPrinterCommunication = null;

	// 单例模式
	private BlueToothPrintManagerThread() {
		// The thread starts at once, so getInstance can return a thread whose handler does not
		// exist yet; sendMsg buffers requests for that gap.
		mBTPrinterCommunication = new BTPrinterCommunication();
		// 启动蓝牙打印管理线程
		this.start();
	}

	/**
	 * 获取蓝牙打印管理线程唯一实例
	 * @return 蓝牙打印管理线程实例
	 * */
	public static synchronized BlueToothPrintManagerThread getInstance() {
		// Synchronized, so first calls made at the same time create and start only one thread.
		if (mInstance == null) {
			mInstance = new BlueToothPrintManagerThread();
		}

		return mInstance;
	}

	/**
	 * 终止线程
	 * */
	public static synchronized void quitThread() {
		if (mInstance != null) {
			mInstance.quit();
		}
	}

	/**
	 * 获取蓝牙的连接状态
	 * @return true--已连接蓝牙 false--未连接蓝牙
	 * */
	public static synchronized boolean isConnected() {
		return mIsConnected;
	}

	private static synchronized void setConnect(boolean isConnected) {
		BlueToothPrintManagerThread.mIsConnected = isConnected;
	}

	@Override
	public void run() {
		// 启动蓝牙
		BlueToothUtils.openBlueTooth(false);

		// 建立消息处理器
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Connects only when not connected and either isOpen() is true or
					// openBlueTooth(true) returns 1. Unlike request 8, it notifies no subscriber.
					case 7: // 隐式连接请求
						boolean done = false;

						if (!mIsConnected) {
							// 尝试改变蓝牙状态为开启
							if (BlueToothUtils.isOpen() || 1 == BlueToothUtils.openBlueTooth(true)) {
								done = true;
							}
						}

						if (done) {
							String addr = (String)msg.obj;
							autoConnectBT(addr);
						}
						break;
					case 6: // 打印请求
						// parseText sends on this thread and returns after the write, so
						// isConnected() below already reflects a failed write.
						String data = msg.getData().getString("data");
						data += "\n";
						mBTPrinterCommunication.parseText(data);
						// A failed send closes the connection, so the state follows it.
						if (!mBTPrinterCommunication.isConnected()) {
							disconnectBTPrinter();
						}
						break;
					case 8: // 连接请求
						Bundle b = msg.getData();
						String address = b.getString("address");
						String name = b.getString("name");
						boolean need_connect = true;

						// result_msg itself is never sent; notifyHandlers sends each subscriber a
						// copy.
						Message result_msg = Message.obtain();

						// if is connected, and deivce is not same, disconnect it first
						if (mIsConnected) {
							// The same address while connected reports 5 without reconnecting; a
							// different or null address drops the current link first.
							if (address != null && address.equals(mConnectedDeviceAddress)) {
								need_connect = false;
							} else {

								disconnectBTPrinter();
							}
						}

						if (need_connect) {
							if (5 == connectBTPrinter(name, address)) {
								result_msg.what = 5;

							} else {
								// connect failed
								result_msg.what = 16;
							}
						} else {
							result_msg.what = 5;
						}

						Bundle b2 = new Bundle();
						b2.putString("name", name);
						b2.putString("address", address);
						result_msg.setData(b2);

						notifyHandlers(result_msg);
						break;
					case 9: // 断开连接请求
						disconnectBTPrinter();
						break;
					case 10: // 退出线程请求
						// Messages queued after 10 are not handled.
						if (mLooper != null) {
							mLooper.quit();
						}
						break;
					case 16: // 重新打开蓝牙并连接
						// 先关闭蓝牙
						if (!mIsConnected) {
							// Runs only while disconnected. The 3000 ms sleep blocks every other
							// request on this thread, prints included. Success reports 5 with name
							// and address; failure reports 6 with no data.
							BlueToothUtils.closeBluetooth();
							// 等待几秒后再重新打开
							try {
								Thread.sleep(3000);
							} catch (Exception e) {
							}
							// 重新打开蓝牙
							BlueToothUtils.openBlueTooth(true);

							// 重新建立连接
							Bundle b11 = msg.getData();
							String address1 = b11.getString("address");
							String name1 = b11.getString("name");

							int result = connectBTPrinter(name1, address1);

							Message result_msg1 = Message.obtain();
							if (5 == result) {
								result_msg1.what = 5;
								Bundle b3 = new Bundle();
								b3.putString("name", name1);
								b3.putString("address", address1);
								result_msg1.setData(b3);
							} else {
								// connect failed
								result_msg1.what = 6;
							}
							notifyHandlers(result_msg1);
						}
						break;
					default:
						break;
				}
			}
		};

		// Replays the messages buffered by sendMsg before the handler existed.
		synchronized (this) {
			// mHandler is set before this lock is taken, so a sendMsg that waits here finds the
			// list empty afterwards and posts directly, behind the replayed messages.
			for (Message msg : mUnhandleMsgs) {
				mHandler.sendMessage(msg);
			}
			mUnhandleMsgs.clear();
		}

		Looper.loop();
	}

	private void quit() {
		// Queues 10 behind any waiting requests and clears the singleton at once, so the next
		// getInstance() builds a new thread while this one drains its queue.
		sendMsg(Message.obtain(null, 10));

		mInstance = null;
	}

	/**
	 * 自动连接蓝牙
	 * @param address BT地址
	 * */
	private void autoConnectBT(String address) {

		// The result of connectBTPrinter is dropped here, so subscribers hear nothing either way.
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter == null) {
			return;
		}

		if (address != null) {
			BluetoothDevice device = blueadapter.getRemoteDevice(address);
			connectBTPrinter(device.getName(), address);
		}
	}

	/**
	 * 连接蓝牙打印机
	 * @param name 打印机蓝牙名
	 * @param addr 打印机蓝牙地址
	 * @return 5--连接成功 6--连接失败
	 * */
	public int connectBTPrinter(String name, String addr) {
		// Only a successful connect updates the flag, the name and the address; a failure leaves
		// their previous values.
		int result = 6;

		if (mBTPrinterCommunication.connect(addr)) {
			result = 5;
			setConnect(true);
			if (name != null) {
				// The name argument only decides whether the label comes from the address prefix
				// and is not stored; a null name gives the generic label.
				if (addr.startsWith("00:02:0A")) {
					mConnectedDeviceName = "MPT蓝牙打印机";
				} else if (addr.startsWith("8C:DE:52")) {
					mConnectedDeviceName = "佳博蓝牙打印机";
				} else {
					mConnectedDeviceName = "蓝牙打印机";
				}
			} else {
				mConnectedDeviceName = "蓝牙打印机";
			}

			setConnectedDeviceAddress(addr);
		}

		return result;
	}

	/**
	 * 断开与蓝牙打印机的连接
	 * */
	private void disconnectBTPrinter() {
		// The state is cleared first, then the shared connection is closed.
		setConnect(false);
		mConnectedDeviceName = null;
		setConnectedDeviceAddress(null);

		mBTPrinterCommunication.disconnect();
	}

	/**
	 * 发送消息到订阅者
	 * @param m 消息体
	 */
	private static synchronized void notifyHandlers(Message m) {

		if(mSubscribeHandlers != null){
			for (int i = 0; i < mSubscribeHandlers.size(); i++) {
				// Each subscriber gets its own copy from Message.obtain(m), since one Message can
				// be queued only once at a time.
				Message msg = Message.obtain(m);
				mSubscribeHandlers.get(i).sendMessage(msg);
			}
		}
	}

	/**
	 * 添加消息订阅者
	 * @param h 订阅者HANDLER
	 */
	public static synchronized void addSubscribeHandler(Handler h) {
		if (mSubscribeHandlers != null) {
			// A Handler added twice is kept once, so it gets one copy per notification.
			if (!mSubscribeHandlers.contains(h)) {
				mSubscribeHandlers.add(h);
			}
		}
	}

	/**
	 * 删除消息订阅者
	 * @param h 订阅者HANDLER
	 */
	public static synchronized void delSubscribeHandler(Handler h) {
		if (mSubscribeHandlers != null) {
			if (mSubscribeHandlers.contains(h)) {
				mSubscribeHandlers.remove(h);
			}
		}
	}

	/**
	 * 向蓝牙打印线程发送消息
	 * @param msg 消息体
	 * */
	public synchronized void sendMsg(Message msg) {
		// Buffered until run() has replayed the earlier ones, so the order holds.
		if (mHandler != null && mUnhandleMsgs.isEmpty()) {
			mHandler.sendMessage(msg);
		} else {
			mUnhandleMsgs.add(msg);
		}
	}

	/**
	 * 获取连接的蓝牙打印机名
	 * @return 蓝牙打印机名
	 * */
	public String getConnectedDeviceName() {
		return mConnectedDeviceName;
	}

	/**
	 * 获取连接的蓝牙打印机地址
	 * @return 蓝牙打印机地址
	 * */
	public synchronized String getConnectedDeviceAddress() {
		return mConnectedDeviceAddress;
	}

	private synchronized void setConnectedDeviceAddress(String devAddress) {
		this.mConnectedDeviceAddress = devAddress;
	}
}
