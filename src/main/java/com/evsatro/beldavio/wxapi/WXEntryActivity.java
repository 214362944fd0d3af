/*
 * Receives WeChat SDK results and routes them back to MainActivity. onCreate builds the API object
 * and passes it the launching intent, and onNewIntent passes later intents while the activity is
 * alive, so onResp is where every result lands. Login replies are recognised by the "wxLogin"
 * transaction tag that wexinApi sets, and mini-program replies by their response type.
 */
package com.evsatro.beldavio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selsaro.FoodBeverage.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 接受返回微信消息
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private String Appid = "YOUR_WECHAT_APP_ID";
	private static String TAG = "WXEntryActivity";
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Appid, true);
		api.handleIntent(getIntent(), this);
		api.registerApp(Appid);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}
	public static BaseResp mResp;
	@Override
	public void onResp(BaseResp resp) {
		
		// Transaction is null-checked first because untagged responses carry none; a "wxLogin" tag
		// is assumed to mean a SendAuth response, so the cast relies on that pairing.
		if (resp.transaction != null && resp.transaction.equals("wxLogin")) {
			SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			String code = sendResp.code;
			MainActivity.getCode(code);
			finish();
		}
		if (resp.transaction != null && resp.transaction.equals("wxShare")) {
			 finish();
		}
		// 打开小程序回调
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
			String extraData = launchMiniProResp.extMsg; //对应小程序组件 <button open-type="launchApp"  app-parameter="wechat"  binderror="bindError"> 中的app-parameter 属性
			// An error code of zero forwards the mini program's extMsg; any other code forwards
			// the fixed string "105" instead.
			if (resp.errCode == 0) {
				MainActivity.miniProgramCallBack(extraData);
			} else {
				MainActivity.miniProgramCallBack("105");
			}
			// MainActivity is started again before finishing so the user returns to the app after
			// the mini program.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

}
