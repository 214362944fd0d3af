/*
 * Shows a warning dialog asking the user to finish basic phone setup. Pressing its single button
 * opens PhoneSetUpActivity and stores a flag in shared preferences.
 */
package com.evsatro.jpush;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selsaro.FoodBeverage.PhoneSetUpActivity;

public class PushHelper{
	private Context mContext;

	public PushHelper(Context mContext) {
		this.mContext = mContext;
	}

	public void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("重要提示!");
		builder.setMessage("为帮助您正常接单，请完成手机基本设置");
		// 相当于点击了“确定”
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent = new Intent(mContext, PhoneSetUpActivity.class);
                mContext.startActivity(intent);
                // The flag is set when the button is pressed, not when setup finishes, and commit
                // writes it synchronously.
                SharedPreferences havesetphone=mContext.getSharedPreferences("0xiao", Context.MODE_PRIVATE);
                havesetphone.edit().putBoolean("havesetphone", true).commit();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

}
