/*
 * Writes text lines to one file whose path is fixed when the object is built. A caller opens the
 * file with openFile, choosing append or overwrite, then calls saveDataToFile for each line and
 * closeFile at the end. The isOpenFile flag and the two writer fields are the state shared by
 * those three calls.
 */
package com.selsaro.FoodBeverage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SaveDataFile {

	private boolean isOpenFile = false;
	private FileWriter filerWriter;
	private BufferedWriter bufWriter;
	private String fileFullPath = null;
	
	public SaveDataFile(String saveFileDir, String fileName){
		fileFullPath = FileUtils.getSaveFileFullPath(saveFileDir, fileName);
		Log.d("filefullpath:"+fileFullPath);
	}
	
	public void openFile(boolean isAppend){
		// Calling this again while the flag is set does nothing, so the first call's append choice
		// holds until closeFile.
		if(!isOpenFile){
			try {
				// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
				File saveFile=new File(fileFullPath);
				//系统判断saveFile对应的文件是否存在，不存在就创建它
				if(!saveFile.exists())
				{
					saveFile.createNewFile();
					Log.d("create success:"+saveFile.getAbsolutePath());
				}
                filerWriter = new FileWriter(saveFile.getAbsoluteFile(), isAppend);
                bufWriter = new BufferedWriter(filerWriter);
            } catch (Exception e) {
            	Log.d("open file "+e.toString());
            }
            // The flag is set even when opening threw. A repeat openFile will not retry until
            // closeFile clears it, and saveDataToFile will only log that bufWriter is null.
            isOpenFile = true;
		}
	}

	public void saveDataToFile(String content){
		Log.d("save data to file:"+content);
		if(bufWriter == null){
			Log.d("bufWriter is null");
			return;
		}
		try {
            bufWriter.write(content);
            bufWriter.newLine();
            // Flushing after each line puts every record on disk at once instead of leaving it in
            // the buffer.
            bufWriter.flush();
        } catch (Exception e) {
            Log.d("save data to file fail"+e.toString());
        }
	}
	
	public void closeFile(){
		isOpenFile = false;
		 try {
			 if(bufWriter!=null){
				 bufWriter.close();
				 bufWriter = null;
			 }
			 if(filerWriter!=null){
				 filerWriter.close();
				 filerWriter = null;
			 }
        } catch (Exception e) {
        	Log.d("close file "+e.toString());
        }
	}
	
	public String getFullPath(){
		return fileFullPath;
	}
	
}
