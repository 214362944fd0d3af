/*
 * Picks a phone-settings screen by the device manufacturer. onCreate reads Build.MANUFACTURER and
 * compares it, ignoring case, against six manufacturer branches. Each branch loads its own layout
 * and title, and any other value gets the generic title on the second branch's layout. Every
 * layout it can load must contain head_titleView and head_back_button, because both are looked up
 * right after the layout is set. The back button only finishes the activity.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.evsatro.beldavio.R;

public class PhoneSetUpActivity extends Activity {

    private String phoneManu = "";
    private Button backButton;
    private TextView headtitleTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this stays ahead of
        // every setContentView call below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        phoneManu = Build.MANUFACTURER;
        // The comparisons run in order and the first match wins, so a value matching no branch
        // reaches the final else.
        if (phoneManu.equalsIgnoreCase("HUAWEI"))//华为
       {
            setContentView(R.layout.activity_phonesetup_huawei);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("华为手机设置");
        } else if (phoneManu.equalsIgnoreCase("OPPO"))//OPPO
        {
            setContentView(R.layout.activity_phontsetup_oppo);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("OPPO手机设置");
        } else if (phoneManu.equalsIgnoreCase("VIVO"))//VIVO
        {
            setContentView(R.layout.activity_phonesetup_vivo);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("VIVO手机设置");
        } else if (phoneManu.equalsIgnoreCase("Xiaomi"))//小米
        {
            setContentView(R.layout.activity_phonesetup_xiaomi);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("小米手机设置");
        } else if (phoneManu.equalsIgnoreCase("Meizu"))//魅族
        {
            setContentView(R.layout.activity_phonesetup_meizu);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("魅族手机设置");
        } else if (phoneManu.equalsIgnoreCase("三星") || phoneManu.equalsIgnoreCase("SAMSUNG"))//三星
        {
            setContentView(R.layout.activity_phonesetup_sansung);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("三星手机设置");
        }
        else {
            setContentView(R.layout.activity_phontsetup_oppo);
            headtitleTextView = findViewById(R.id.head_titleView);
            headtitleTextView.setText("通用手机设置");
        }

        StatusBarUtil.setColor(PhoneSetUpActivity.this, getResources().getColor(R.color.logincolor), 0);
        // This lookup runs after the if-chain so that it finds the button in whichever layout was
        // loaded.
        backButton=findViewById(R.id.head_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
