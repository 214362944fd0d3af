/*
 * Wraps one WeChat API object, created per instance, to start login, open a mini program, or check
 * that WeChat is installed. Each request method registers the app id just before sending, and
 * replies arrive in WXEntryActivity, not here.
 */
package com.evsatro.beldavio.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class wexinApi {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private Context mContext;

	public wexinApi(Context context) {
		super();
		this.mContext = context;
		api = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
	}

	
	public void login(){	
		api.registerApp(APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wxLogin";
		// WXEntryActivity matches this exact tag to treat the reply as a login code.
		req.transaction = "wxLogin";
		api.sendReq(req);		
	}
	
	public void launchMiniProgram(String userName, String path){
		api.registerApp(APP_ID);
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName;
		req.path = path;
		// Only the release build of the mini program is opened.
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		api.sendReq(req);
	}

	public boolean isHavaWeiXin(){  
		return api.isWXAppInstalled();	
	}

	
	
}
