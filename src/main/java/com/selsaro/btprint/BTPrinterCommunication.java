/*
 * Turns a tagged markup string into a printer byte stream and writes it over a Bluetooth RFCOMM
 * socket. connect opens the socket and wraps its streams in static fields, so every instance
 * shares one connection. disconnect closes and clears those fields, and isConnected only checks
 * the output stream. parseText walks the tags in order and appends command bytes and GBK text to
 * one buffer, then hands the filled part to sendPrintData. Send results go to MainActivity through
 * mHandler: 200 for a written and flushed buffer, and 300 for a failed or impossible send or a
 * parse exception.
 */
package com.selsaro.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsaro.FoodBeverage.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BTPrinterCommunication {
	// 蓝牙串口服务对应的UUID
	private final static UUID mUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 蓝牙串口连接SOCKET
	private static BluetoothSocket mBTSocket = null;
	// 蓝牙输出数据流
	private static DataOutputStream mOutputStream = null;
	// 蓝牙输入数据流
	private static DataInputStream mInputStream = null;

	// 标签字符与打印控制命令对应表
	private Map<String, Integer> mMap = new HashMap<String, Integer>();

	// 发送消息。200：发送成功  300：发送失败
	Handler mHandler = new Handler() {
		// Code 200 tells MainActivity the send succeeded and 300 that it failed.
		public void handleMessage(Message msg) {
			if (msg.what == 200) {
				MainActivity.getStypeTrue(true);
			} else if (msg.what == 300) {
				MainActivity.getStypeTrue(false);
			}
		}
	};

	/**
	 * The tag table must be filled before any parse, since parseText looks up every tag that does
	 * not start with td in mMap.
	 */
	public BTPrinterCommunication() {
		this.initMap();

	}

	/**
	 * 与蓝牙打印机建立连接
	 * @param mac 蓝牙mac地址
	 * @return 连接成功/失败标志
	 * */
	public synchronized boolean connect(String mac) {
		boolean connected = false;
		// 检查是否有蓝牙设备
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		// A device without a Bluetooth adapter returns false and leaves the shared socket and
		// streams as they were.
		if (blueadapter == null) {
			return false;
		}

		BluetoothDevice device = blueadapter.getRemoteDevice(mac);
		try {
			mBTSocket = device.createRfcommSocketToServiceRecord(mUuid);
		} catch (IOException e) {
		}
		// 连接前取消扫描
		blueadapter.cancelDiscovery();
		// Any exception while connecting or wrapping the streams is caught, and disconnect closes
		// what was opened, so connected stays false and isConnected() reports false.
		try {
			//连接蓝牙打印机
			mBTSocket.connect();
			mOutputStream = new DataOutputStream(mBTSocket.getOutputStream());
			mInputStream = new DataInputStream(mBTSocket.getInputStream());
			connected = true;
		} catch (Exception e) {
			disconnect();
		}
		return connected;
	}

	// 断开与BT打印机的连接
	public void disconnect() {
		// Closes the input stream, then the output stream, then the socket, nulling each field, so
		// a later isConnected() returns false and sendPrintData reports 300.
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}

			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}

			if (mBTSocket != null) {
				mBTSocket.close();
				mBTSocket = null;
			}
		} catch (Exception e) {
		}
	}

	// 是否已连接：发送失败时连接已断开
	public boolean isConnected() {
		// Only the output stream is checked and the socket is not polled, so a dropped link shows
		// up only when a write fails.
		return mOutputStream != null;
	}

	/**
	 * 向BT打印机发送数据
	 * @param data 要发送的数据
	 * */
	public void sendPrintData(byte[] data) {
		// Posts 200 after write and flush. Posts 300 when there is no stream or the write throws
		// an IOException; a failed write also closes the connection first.
		if (mOutputStream != null) {
			try {
				Log.d("data", data.toString());
				mOutputStream.write(data, 0, data.length);
				mOutputStream.flush();
				mHandler.sendEmptyMessage(200);
			} catch (IOException e) {
				disconnect();
				mHandler.sendEmptyMessage(300);
			}
		} else {
			mHandler.sendEmptyMessage(300);
		}
	}

	/**
	 * 转换XML格式的打印数据，并通过BT发送到打印机
	 * @param text 待打印的数据，XML格式
	 * */
	public void parseText(String text) {

		String tmp;
		// A tag gives at most three bytes per byte of its text (<dividing/> gives 32 for 11), and
		// wrapping adds at most two bytes per character; 128 more cover the fixed commands.
		byte[] encodeData = new byte[text.getBytes().length*3+128];
		int tagIdx;
		int tagEndIdx = -1;
		int currIdx = 0;
		int encIdx = 0;
		Integer directive;
		// sign marks that the next text starts a positioned column; only a td tag that comes after
		// the first column of a row sets it.
		boolean sign = false;

		// move is 1 from a tr tag until the row's first text segment is handled, so only that
		// first column can wrap.
		int move = 0;
		// distribute is the summed width of the columns already placed in the row, in the same
		// units as a td width.
		int distribute = 0;
		int width = 0;
		// 每行可容纳的字符数
		int start = 0;
		byte[] content;
		int num;

		// temp and rows hold the first column's wrapped lines that are printed after the row line
		// at /tr.
		String temp = null;
		int rows = 0;

		// 没有标签时不打印
		if (text.indexOf('<') == -1) {
			// Nothing is sent for such input, and neither 200 nor 300 is posted.
			return;
		}

		// 初始化打印机
		encodeData[encIdx++] = 0x1b;
		encodeData[encIdx++] = 0x40;

		// 汉字模式
		encodeData[encIdx++] = 0x1C;
		encodeData[encIdx++] = 0x26;

		try {

			// 截取标签
			while ((tagIdx = text.indexOf('<', currIdx)) != -1) {
				// An unclosed '<' ends parsing, and the bytes built so far are still sent with the
				// trailing line feeds.
				if ((tagEndIdx = text.indexOf('>', tagIdx + 1)) == -1) {
					break;
				}

				// 取标签
				// 找控制标签对应的控制命令，未知标签忽略
				tmp = text.substring(tagIdx + 1, tagEndIdx).trim();
				// Any tag that starts with td is a column. The digits after td give its width, so
				// <td30> gives 30, while <td> or a non-number keeps 50.
				if(tmp.length() > 1 && tmp.substring(0,2).equals("td")){
					// 列宽，缺省为50
					width = 50;
					try {
						width = Integer.parseInt(tmp.substring(2));
					} catch (Exception e) {
					}
					// The first td after tr only records its width as the offset for the next
					// column, because that column prints at the left margin; each later td asks
					// for positioning.
					if(move == 0){
						sign = true;
					}else{
						distribute = width;
					}
					// 100 matches no case below, so the td tag itself emits no bytes.
					directive = 100;
				}else{
					// An unmapped tag gives 100; that value and 21 hit default and emit nothing.
					directive = mMap.containsKey(tmp) ? mMap.get(tmp) : 100;
				}

				switch (directive) {

				case 1:// dh
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x01;
					break;

				case 2:// dw
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x10;
					break;

				case 3:// dwh
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x11;
					break;

				case 4:// dividing/
					// Emits 32 dashes with no line break of its own.
					byte[] dividing1 = "--------------------------------".getBytes("GBK");
					for (int i = 0; i < dividing1.length; i++) {
						encodeData[encIdx++] = dividing1[i];
					}
					break;

				case 5:// left
					encodeData[encIdx++] = 0x1b;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x00;
					break;

				case 6:// right
					encodeData[encIdx++] = 0x1b;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x02;
					break;

				case 7:// middle
					encodeData[encIdx++] = 0x1b;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x01;
					break;

				case 8:// bold
					encodeData[encIdx++] = 0x1b;
					encodeData[encIdx++] = 0x45;
					encodeData[encIdx++] = 0x01;
					break;

				case 9:// br/
					encodeData[encIdx++] = 0x0D;
					encodeData[encIdx++] = 0x0A;
					break;

				// Centres the line and prints ten asterisks; /joint prints ten more, ends the line
				// and sends the same bytes as left.
				case 10://joint
					encodeData[encIdx++] = 0x1B;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x01;
					byte[] dividing2 = "**********".getBytes("GBK");
					for (int i = 0; i < dividing2.length; i++) {
						encodeData[encIdx++] = dividing2[i];
					}
					break;

				// All three closing size tags send the same reset, so /dh also ends dw or dwh.
				case 11:// /dh
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x00;
					break;

				case 12:// /dw
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x00;
					break;

				case 13:// /dwh
					encodeData[encIdx++] = 0x1d;
					encodeData[encIdx++] = 0x21;
					encodeData[encIdx++] = 0x00;
					break;

				// Closing alignment tags emit nothing. Alignment holds until another alignment
				// tag, or until tr or /joint, which send the same bytes as left.
				case 14:// /left
				case 15:// /right
				case 16:// /middle
					break;

				case 17:// /bold
					encodeData[encIdx++] = 0x1b;
					encodeData[encIdx++] = 0x45;
					encodeData[encIdx++] = 0x00;
					break;

				// Sends the same bytes as left and sets move, so the first column's text can wrap.
				case 18://tr
					encodeData[encIdx++] = 0x1B;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x00;
					move = 1;
					break;

				case 19:// /tr
					// Ends the row line, then prints temp as rows lines of start characters each,
					// with the last line taking the rest. For example, 20 characters with start 8
					// leave characters 16 to 19 here as one line.
					encodeData[encIdx++] = 0x0D;
					encodeData[encIdx++] = 0x0A;
					// 输出折行后剩余的内容
					while(rows>0){
						content = temp.getBytes("GBK");
						if(rows>1){
							content = temp.substring(0, start).getBytes("GBK");
							temp = temp.substring(start);
						}
						num = 0;
						while(num<content.length){
							encodeData[encIdx++] = content[num];
							num++;
						}
						encodeData[encIdx++] = 0x0D;
						encodeData[encIdx++] = 0x0A;
						rows--;
					}

					// Clears the row state, so the next tr starts with no offset and nothing
					// pending.
					distribute = 0;
					temp = null;
					start = 0;
					rows = 0;
					break;
				case 22:// /joint
					byte[] dividing3 = "**********".getBytes("GBK");
					for (int i = 0; i < dividing3.length; i++) {
						encodeData[encIdx++] = dividing3[i];
					}
					encodeData[encIdx++] = 0x0D;
					encodeData[encIdx++] = 0x0A;
					encodeData[encIdx++] = 0x1B;
					encodeData[encIdx++] = 0x61;
					encodeData[encIdx++] = 0x00;
					break;
				default:
					break;

				}

				// 标签后的文字转换为打印数据
				currIdx = tagEndIdx + 1;
				// Text after the final tag is never printed, because the loop ends here when no
				// further '<' follows; text that is only whitespace is skipped.
				tagIdx = text.indexOf('<', currIdx);
				if(tagIdx == -1){
					break;
				}

				tmp = text.substring(currIdx, tagIdx).trim();
				if(tmp.length() == 0){
					continue;
				}

				// The bytes are GBK, but the column arithmetic below counts characters through
				// tmp.length().
				content = tmp.getBytes("GBK");

				// 表格列定位
				if(sign){
					// Sends a two-byte position p, low byte first. Numbers use 12 units per
					// character and other text 24, and p centres the text in its column. Width 50
					// gives (int)(50*3.84)=192, so 'Tea' gives l=(192/24-3)*24=120, and after a
					// first column of width 50, p=60+(int)(50*3.84/24)*24=252.
					encodeData[encIdx++] = 0x1B;
					encodeData[encIdx++] = 0x24;
					// isNumber accepts only digits, '-' and '.', so text such as 12.50 or -3 takes
					// the narrower 12-unit step.
					if(isNumber(tmp)){
						int l = ((int) (width*3.84)/12-tmp.length())*12;
						int p = l/2+(int) (distribute*3.84/24)*24;
						distribute += width;
						encodeData[encIdx++] = (byte)(p % 256 & 0xff);
						encodeData[encIdx++] = (byte) (p / 256 & 0xff);
					}else{
						int l = ((int) (width*3.84)/24-tmp.length())*24;
						int p = l/2+(int) (distribute*3.84/24)*24;
						distribute += width;
						encodeData[encIdx++] = (byte) (p % 256 & 0xff);
						encodeData[encIdx++] = (byte) (p / 256 & 0xff);
					}
					// Cleared so that later text in the same column is not positioned again.
					sign  = false;
				}

				// 列内容超出列宽时折行
				if(move != 0){
					// start is the characters per line, 8 at width 50, and lines is the length
					// divided by start, rounded up. A width of 6 or less makes start 0, so the
					// division throws and the print ends with 300. For 20 characters, lines is 3,
					// mid is 1 and rows is 1: characters 0 to 7 print first, 8 to 15 share the row
					// line with the other columns, and 16 to 19 wait for /tr.
					start = (int) (width*3.84/24);
					int lines = (start + tmp.length() - 1) / start;
					if(lines>1){
						content = tmp.substring(0, start).getBytes("GBK");
						int mid = (lines-1)/2;
						rows = lines-(mid+1);
						while(mid>0){
							num = 0;
							while(num<content.length){
								encodeData[encIdx++] = content[num];
								num++;
							}
							encodeData[encIdx++] = 0x0D;
							encodeData[encIdx++] = 0x0A;
							mid--;
							tmp = tmp.substring(start);
							content = tmp.substring(0, start).getBytes("GBK");
						}
						// move is cleared in both branches, so the later columns in the row never
						// wrap.
						move = 0;
						temp = tmp.substring(start);
					}else{
						move = 0;
						rows = 0;
					}
				}

				num = 0;
				while(num<content.length){
					encodeData[encIdx++] = content[num];
					num++;
				}
			}

			// Three line breaks end the output, then only the filled part of the buffer is sent.
			encodeData[encIdx++] = 0x0D;
			encodeData[encIdx++] = 0x0A;
			encodeData[encIdx++] = 0x0D;
			encodeData[encIdx++] = 0x0A;
			encodeData[encIdx++] = 0x0D;
			encodeData[encIdx++] = 0x0A;

			sendPrintData(Arrays.copyOf(encodeData, encIdx));

		} catch (Exception e) {
			// Any exception, such as an unknown encoding or an index past the buffer end, skips
			// the send and reports 300.
			mHandler.sendEmptyMessage(300);
		}

	}

	/**
	 * Returns true for a non-empty string made only of digits, '-' and '.'. Each character is
	 * checked on its own rather than parsed as a number, so '-.' also counts.
	 */
	private boolean isNumber(String str) {
		int len = str.length();
		if (str == null || len == 0) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if ((ch > '9' || ch < '0') && ch != '-' && ch!= '.')
				return false;
		}
		return true;
	}

	// 初始化打印控制字符串与打印控制指令MAP
	private void initMap() {
		// Keys are the trimmed tag text without angle brackets, so self-closing tags keep their
		// slash and <br/> is 'br/'. td (20) is never looked up, because tags that start with td
		// are handled first, and /td (21) matches no case.
		mMap.put("dh", 1);             // *倍高
		mMap.put("dw", 2);             // *倍宽
		mMap.put("dwh", 3);            // *倍高宽
		mMap.put("dividing/", 4);      // *分隔线
		mMap.put("left", 5);           // *居左
		mMap.put("right", 6);          // *居右
		mMap.put("middle", 7);         // *居中
		mMap.put("bold", 8);           // *粗体
		mMap.put("br/", 9);            // *换行
		mMap.put("joint", 10);         // *加强线
		mMap.put("/dh", 11);           // /*倍高
		mMap.put("/dw", 12);           // /*倍宽
		mMap.put("/dwh", 13);          // /*倍高宽
		mMap.put("/left", 14);         // /*居左
		mMap.put("/right", 15);        // /*居右
		mMap.put("/middle", 16);       // /*居中
		mMap.put("/bold", 17);         // /*粗体
		mMap.put("tr", 18);         // *表格内容
		mMap.put("/tr", 19);        // /*表格内容
		mMap.put("td", 20);         // *表格列
		mMap.put("/td", 21);         // /表格列
		mMap.put("/joint", 22);        // /*加强线
	}
}
