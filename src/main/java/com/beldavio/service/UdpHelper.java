/*
 * Runs one background thread with its own message loop that broadcasts a phone number over UDP
 * when handed message 200331. The static methods manage the single shared instance, and
 * getSendThreadHandler returns null until run has created the handler. Each number goes out as
 * "tel:" plus the number and is resent until a reply datagram arrives; a second thread reports
 * that reply through isIncoming. Start, stop and error notices go to MainActivity's handler.
 */
package com.beldavio.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.FoodBeverage.SharedPreferenceUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpHelper extends Thread{
	
	private static UdpHelper sendudp = null;
	private Handler handler = null;
	private Looper looper = null;
	private DatagramSocket sendSocket = null;
	private InetAddress broadcastAddress = null;
	/**
	 * Set by the reply thread and cleared before each number is sent; volatile so the sender's
	 * wait loop sees the change.
	 */
	public static volatile boolean isIncoming = false;
	private int broadcastPort = 53526;
	
	private UdpHelper(){}
	
	/**启动发送线程
	 */
	public static void startSendThread(){
		if(sendudp == null){
			sendudp = new UdpHelper();
			sendudp.start();
		}
	}
	
	/**获取发送线程消息发送器
	 * @return 消息发送器
	 */
	public static Handler getSendThreadHandler(){
		if(sendudp != null){
			return sendudp.getHandler();
		}else{
			return null;
		}
	}
	
	/**退出发送线程
	 */
	public static void quitSendThread(){
		if(sendudp != null){
			sendudp.quitThread();
			sendudp = null;
		}
	}
	
	/**发送数据包
	 * @param str 欲发送的数据对象（字符串）
	 */
	private void send(String str){
		if(str == null){
			return;
		}
		int len = str.length();
		byte[] sendbyte = str.getBytes();
		boolean sendError = false;
		long startTime = 0;
		long sleepTime = 1000;
		boolean flag = false;
		DatagramPacket dp = null;
		while(true){
			flag = false;
			// Reset each round, so only the last send attempt decides whether an error is
			// reported.
			sendError = false;
			startTime = System.currentTimeMillis();
			// sleepTime runs 2000, 3000, 4000. The first two sends each wait up to that long for a
			// reply. On the third, sleepThread returns false at once, so at most three datagrams
			// go out.
			sleepTime += 1000;
			dp = new DatagramPacket(sendbyte, len, broadcastAddress, broadcastPort);
			try {
				sendSocket.send(dp);
			} catch (Exception e) {
				sendError = true;
			}
			flag = sleepThread(startTime, sleepTime);
			if(flag){
				continue;
			}
			break;
		}
		if(sendError){
			sendErrorMessage("发送号码出错，请重启零点校园");
		}
	}
	
	@Override
	public void run(){
		init();
        Looper.prepare();
        looper = Looper.myLooper();
        handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		// 200331: 发送号码
        		if(msg.what == 200331){
        			isIncoming = false;
        			String str = "tel:" + msg.obj;
        			send(str);
        		}
        	}
        };
        // Blocks until quitThread quits the looper. Only then is the socket closed, which also
        // makes the reply thread's receive fail and end.
        Looper.loop();

		if(sendSocket != null){
			sendSocket.close();
		}
		Handler handler = MainActivity.getHandler();
		if(handler != null){
			// 200341: 线程已停止
			handler.sendEmptyMessage(200341);
		}
	}
	
	/**初始化数据
	 */
	private void init(){
		Handler handler = MainActivity.getHandler();
		if(handler != null){
			// 200342: 线程已启动
			handler.sendEmptyMessage(200342);
		}
		try {
			sendSocket = new DatagramSocket();
			// Listens on the sending socket, so replies must come back to the port the number was
			// sent from.
			receiveReplies(sendSocket);
			broadcastAddress = InetAddress.getByName(SharedPreferenceUtil.getString("udp_address", "255.255.255.255"));
		} catch (Exception e) {
			sendErrorMessage("启动来电捕获失败，请重启应用");
		}
	}
	
	/**接收来电回复：发回号码来源端口的数据包置 isIncoming，套接字关闭时结束
	 * @param socket 发送号码的套接字
	 */
	private static void receiveReplies(DatagramSocket socket){
		new Thread(() -> {
			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			while(true){
				try {
					socket.receive(reply);
					isIncoming = true;
				} catch (Exception e) {
					break;
				}
			}
		}).start();
	}

	/**获取消息发送器
	 * @return 消息发送器
	 */
	private Handler getHandler(){
		return handler;
	}

	/**退出发送线程
	 */
	private void quitThread(){
		if(handler != null){
			// Drops queued numbers so none are sent after quitting.
			handler.removeCallbacksAndMessages(null);
		}
		if(looper != null){
			looper.quit();
		}
	}

	/**发送错误消息
	 * @param content 具体错误信息
	 */
	private static void sendErrorMessage(String content){
		Message msg = Message.obtain();
		// 200334: 错误信息
		msg.what = 200334;
		msg.obj = content;
		Handler handler = MainActivity.getHandler();
		if(handler != null){
			handler.sendMessage(msg);
		}
	}

	/**线程休眠
	 * @param startTime 开始执行发送的时间
	 * @param sleepTime 睡眠时间长度
	 * @return 若已有来电回复或睡眠时间超过3000毫秒返回false，反之true
	 */
	private boolean sleepThread(long startTime, long sleepTime){
		boolean flag = true;
		if(sleepTime > 3000){
			return false;
		}
		// Checks the flag repeatedly until sleepTime has passed since startTime. It returns false
		// as soon as a reply is seen.
		while((System.currentTimeMillis() - startTime) < sleepTime){
			if(isIncoming){
				flag = false;
				break;
			}else{
				flag = true;
			}
		}
		return flag;
	}
}
