/*
 * Static file helpers for external storage: a check that a file exists and is non-empty, the free
 * space in bytes, building a save path while creating its directory, and appending timestamped log
 * entries through SaveDataFile.
 */
package com.selsaro.FoodBeverage;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	/**
	 * 判断文件是否存在且非空 true:存在    false：不存在
	 */
	public static boolean isFileExists(String fileFullPath) {
		File myFile = new File(fileFullPath);
		Log.d("is file exists:" + fileFullPath + ":" + myFile.exists() + "space" + myFile.length(), "");
		// length() is 0 for a missing file, so both missing and empty files give false.
		boolean exists = myFile.length() > 0;
		Log.d("is file exists:" + fileFullPath + ":" + myFile.exists() + " space" + myFile.length(), "");
		return exists;

	}

	/**
	 * 获取 SD 卡上的可用空间
	 */
	public static long getSDFreeSize() {
		StatFs sdf = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long block = sdf.getBlockSize();
		long block_num = sdf.getAvailableBlocks();
		// Free bytes equal available blocks times block size, computed in long: 1000 blocks of
		// 4096 bytes give 4096000.
		return block_num * block;
	}

	/**
	 * 获取保存文件的完整路径, 当目录不存在时创建
	 */
	public static String getSaveFileFullPath(String savePath, String saveName) {
		String fileFullPath = savePath + "/" + saveName;

		// 当目录不存在时，创建
		File fileDir = new File(savePath);
		// Only the directory is created; the file itself is left for the caller to write.
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return fileFullPath;
	}

	/**
	 * 保存日志到 sdcard 的 tfhelper 目录
	 */
	public static void saveLog(String log) {
		// When external storage is not mounted, the log is silently dropped.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// SD 卡已挂载

			String saveLogQiDian = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/" + "tfhelper";
			Log.d("path rnu:" + saveLogQiDian, "");

			SaveDataFile qiDianTxt = new SaveDataFile(saveLogQiDian, "log");

			String curTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault()).format(new Date());

			qiDianTxt.openFile(true);
			// Each entry is the log text followed by a line holding the current time.
			qiDianTxt.saveDataToFile(log+"\n"+"time:" + curTime);
			qiDianTxt.closeFile();

		}
	}

}
