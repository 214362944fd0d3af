/*
 * A start screen that shows the app version, checks the network and decides between updating the
 * app and moving on to MainActivity. onCreate wires the views and a main-thread Handler, then
 * calls checkNetWork. Results come back to updateHandler as message codes. A new-version message
 * opens a dialog. Choosing upgrade runs UpdateThread, which posts progress, success or failure
 * codes. A finished download has its signature checked and is installed. Failures open the
 * download URL in a browser. The no-update code launches MainActivity. mUpdateDownloadUrl is the
 * state shared between the new-version message and the later download and browser steps.
 */
package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsatro.beldavio.R;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.util.Arrays;

public class StartActivity extends Activity{
	
	private long exitTime = 0;

	private Handler updateHandler;

	private ProgressDialog progressDialog = null;
	private String mUpdateDownloadUrl = null;
	private TextView versionName;
	
	private Button btn;
	private TextView mTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		// This is read before checkNetWork runs, because checkNetWork branches on it.
		isMainReset=getIntent().getBooleanExtra("ismainreset",false);

		initView();
		// The order matters: checkNetWork uses btn and mTextView from initView, and updateHandler
		// from initHandler.
		initHandler();
		checkNetWork();
	}
	private boolean isMainReset=false;//针对MainActivity中重启APP的特殊性处理
	@Override
	protected void onDestroy() {
		// Dropping queued messages stops a late result from starting MainActivity or showing a
		// dialog after this activity is gone.
		updateHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pressed twice within 2 seconds exits. For example, a press at t=10000 with exitTime
		// 0 gives a gap of 10000, so it shows the toast and sets exitTime=10000. A press at
		// t=11500 gives a gap of 1500, so it finishes.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if((System.currentTimeMillis()-exitTime) > 2000)  //System.currentTimeMillis()无论何时调用，肯定大于2000
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);

	}
	private void createProgressDialog() {
		// The maximum of 100 matches the percent values UpdateThread sends in arg1. The dialog is
		// not cancelable, so the user cannot dismiss it while the download runs.
		progressDialog = new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("app升级下载");
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_lanch);
		progressDialog.setMessage("下载中，请稍后...");
		progressDialog.show();
	}
	
	private void initView(){
		btn = findViewById(R.id.flush_btn);
		mTextView =findViewById(R.id.error_textview);
		this.versionName=findViewById(R.id.servison_tv);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkNetWork();
			}
		});
		this.versionName.setText("版本V"+getVersionName());
	}
	private boolean checkNetWork(){
		// After a restart from MainActivity, the check is skipped and code 2012 goes straight to
		// launching MainActivity.
		if(isMainReset){
			btn.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			updateHandler.sendEmptyMessage(2012);
			return false;
		}
		boolean isOpenNetwork = HttpGetUtils.isOpenNetwork(getApplicationContext());
		// Without a network, only the retry button and error text show, and nothing else happens
		// until the button calls this method again.
		if(!isOpenNetwork){
			btn.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			return false;
		}else{
			btn.setVisibility(View.GONE);
			mTextView.setVisibility(View.GONE);
		}
		String versionName = getVersionName();
		// getVersionName returns null when the package lookup throws. That case is treated like no
		// update.
		if(versionName != null){
			CheckUpdateThread checkUpdateThread = new CheckUpdateThread(updateHandler, versionName,getResources().getString(R.string.url_updata));
			checkUpdateThread.start();
		}else{
			updateHandler.sendEmptyMessage(2012);
		}
		return true;
		
	}
	private void initHandler(){
		updateHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 2008: // 下载成功
						// UpdateThread puts the saved file path in obj.
						String filePath = (String)msg.obj;
						if(filePath != null){
							try{
								File file = new File(filePath);
								// The downloaded package must have this app's package name and the
								// same signatures. Otherwise the browser fallback runs instead of
								// installing.
								if(!isSameAppSignature(file)){
									Log.d1("update package signature mismatch");
									softUpdateByBroswer();
									break;
								}
								AndPermission.with(StartActivity.this)
										.install()
										.file(file)
										.start();
							}catch(Exception ex){
								Log.d1(ex.toString());
							}
						}else{
							launchMainActivity();
						}
						break;
						
					// Code 2009 falls through to 2010, so a failed download and a lack of space
					// both lead to the browser.
					case 2009: // 下载失败
					case 2010: // 存储空间不足
						softUpdateByBroswer();
						break;
						
					case 2011: // 有新版本
						Bundle bundle = msg.getData();
						// obj carries the download URL and the bundle's "des" entry carries the
						// change text. The URL must be stored here before appUpdate or
						// softUpdateByBroswer reads it.
						mUpdateDownloadUrl = (String) msg.obj;
						showUpdateHint(bundle.getString("des"));
						break;
						
					case 2012: // 无需更新
						launchMainActivity();
						break;
						
					case 2014: // 下载进度
						if(progressDialog != null){
							progressDialog.setProgress(msg.arg1);
							// UpdateThread always sends 100 when it ends, whether or not it
							// succeeded, so the dialog closes either way.
							if(progressDialog.getProgress()>=100){
								progressDialog.dismiss();
							}
						}
						break;
				}
			}
		};
	}
	private void launchMainActivity(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
		// Passing 0 for both animations switches off the transition animation.
		overridePendingTransition(0, 0);
	}
	
	private void appUpdate(){
		try{
			// External storage must be mounted. If it is not, or anything here throws, the URL
			// opens in the browser.
			if(!isCanUseSD()){
				softUpdateByBroswer();
			}else{
				startDownloadThread();
			}
		}catch(Exception e){
			softUpdateByBroswer();
		}
	}
	
	private void startDownloadThread(){
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tfhelper";
		UpdateThread myThread = new UpdateThread(updateHandler, mUpdateDownloadUrl, filePath);
		myThread.start();
		// The dialog is created after the thread starts. This still works because the handler runs
		// on this main thread, so posted progress is handled only after this method returns and
		// the dialog exists.
		createProgressDialog();
	}

	@SuppressLint("NewApi")
	private void showUpdateHint(String des){//更新提示

		AndPermission.with(this)
				.permission(Permission.Group.STORAGE)
				.start();

		String msg;
		// With an empty description, a generic message is shown instead of the change list.
		if(des.equals("")){
			msg="检测到新版本";
		}else{
			msg ="更新内容如下："+"\n"+des;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("检测到新版本");
		builder.setMessage(msg);
		builder.setPositiveButton("升级", (dialog, which) -> {
			appUpdate();
			dialog.dismiss();
		});
		// Cancel and the system back key (the cancel listener below) both skip the update and open
		// MainActivity.
		builder.setNegativeButton("取消",(dialog, which) -> {
			startActivity(new Intent(this, MainActivity.class));
			dialog.dismiss();
			finish();
			overridePendingTransition(0, 0);
		});
		//监听“Android系统”按返回键按钮事件
		builder.setOnCancelListener((dialog) -> {
			dialog.cancel();

			startActivity(new Intent(this, MainActivity.class));
			dialog.dismiss();
			finish();
			overridePendingTransition(0, 0);
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		AndPermission.with(this)
				.permission(Permission.Group.STORAGE)
				.start();
	}
	
	private void softUpdateByBroswer(){
		// This uses the URL stored by the new-version message and finishes this activity, so the
		// browser takes over.
		Uri uri = Uri.parse(mUpdateDownloadUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}
	
	private boolean isSameAppSignature(File file){
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// If the archive cannot be parsed or either side has no signatures, the result is
			// treated as a mismatch.
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null){
				return false;
			}
			// Arrays.equals needs the same signatures in the same order, and the archive's package
			// name must equal this app's.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isCanUseSD(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**获取versionName*/
	private String getVersionName(){
		PackageManager packageManager = getPackageManager();
		String versionName = null;
		try {
			// Flags 0 is enough here because only versionName is read. Any exception leaves the
			// result null.
			versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {

		}
		return versionName;
	}
}
