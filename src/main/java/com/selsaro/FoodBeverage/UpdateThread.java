/*
 * Downloads one file on a background thread and reports to a Handler by message codes. It sends
 * 2010 and stops when the file is larger than the free space. While reading it sends 2014 with a
 * percent in arg1. At the end it sends a final 2014 with 100, then 2008 with the saved path in
 * obj, or 2009 on any exception. The save file name comes from the last segment of the URL path.
 */
package com.selsaro.FoodBeverage;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/*升级下载线程*/
public class UpdateThread extends Thread{
	private Handler uiHandler=null;
	private String downloadUrl;
	private String downloadSavePathSegment;

	/**
	 * @param handler : 应用的uihandler
	 * @param url : 文件的下载地址
	 * @param path : 文件存放的目录(sd卡上)
	 */

	public UpdateThread(Handler handler,String url,String path){
		uiHandler = handler;
		downloadUrl = url;
		downloadSavePathSegment = path;      //download updata path
	}
	
	public void run(){
		
		 downloadUpdate();
	}
	
	/**从后台下载更新的软件 */
	private void downloadUpdate() {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		float downLoadFileSize = 0;
		String saveFileName = null;
		boolean isSuccess = false;
		try {
			/* get updata file name */
			URLConnection urlCon = (new URL(downloadUrl)).openConnection();

			int contentLength = urlCon.getContentLength();

			// A length of -1 means the size is unknown. In that case the space check and the
			// percent messages are both skipped.
			if (contentLength != -1) {
				Log.d("down file size:"+contentLength);
				long canUseSize = FileUtils.getSDFreeSize();            //sd free space
				// This return goes through finally and then leaves the method, so no final 100 and
				// no 2008 or 2009 are sent after 2010.
				if(canUseSize < contentLength){
					uiHandler.sendEmptyMessage(2010);
					return;
				}
			}

			String filePath = urlCon.getURL().getFile();
			// Only the text after the last slash is kept, and URL escapes are decoded. For
			// example, a path ending /a/app%20v2.apk gives "app v2.apk".
			String filename = Uri.decode(filePath.substring(filePath.lastIndexOf("/")+1));
			Log.d("real url:"+urlCon.getURL());

			Log.d("download file name:"+filename);

			saveFileName = FileUtils.getSaveFileFullPath(downloadSavePathSegment,filename);
			Log.d("download fiel full path:"+saveFileName);

			inputStream = urlCon.getInputStream();
			int len = 0;
			byte[] bytes = new byte[1024];
			fileOutputStream = new FileOutputStream(saveFileName);
			while ((len = inputStream.read(bytes)) != -1) {
				fileOutputStream.write(bytes, 0, len);
				downLoadFileSize+=len;
				if(contentLength != -1){
					// The float division keeps fractions. For example, 512000 of 1024000 bytes
					// gives 0.5 × 100 = 50, which integer division would have turned into 0.
					int persent =(int)( (downLoadFileSize/contentLength)*100 );
					// A percent of 0 is not posted, so the first message carries at least 1.
					if(persent>0){
						Message tempMsg = Message.obtain();
						tempMsg.what = 2014;
						tempMsg.arg1 = persent;
						uiHandler.sendMessage(tempMsg);
					}
				}
			}
			fileOutputStream.close();
			inputStream.close();

			isSuccess = true;
		} catch (Exception ex) {
			Log.d("download exception:" + ex.toString());
		} finally {
			// A failed download closes its streams too.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		Log.d("downLoadResource:"+isSuccess);

		// 下载结束，进度置为100
		Message tempMsg = Message.obtain();
		tempMsg.what = 2014;
		tempMsg.arg1 = 100;
		uiHandler.sendMessage(tempMsg);
		
		if(isSuccess){
			Message message = Message.obtain();
			message.what = 2008;
			message.obj = saveFileName;
			uiHandler.sendMessage(message);
			Log.d("download update success");
		}else{
			uiHandler.sendEmptyMessage(2009);
			Log.d("download update fail");
		}
	}
}
