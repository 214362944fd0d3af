/*
 * Shows a payment dialog with two QR code tabs, index 0 for wx and index 1 for ali, built from
 * URLs passed in the arguments, and reports the outcome to the host through IOnlinePay.
 * onViewCreated binds the views, reads the arguments, then fetchData shows either the tab switcher
 * or an all-failed panel and starts a timer that polls the order state. QR bitmaps are encoded on
 * a pool thread and posted to mHandler on the main looper, which also receives the timer's poll
 * ticks. When a tab has no URL but its own_state is "1", a change button asks the server for a
 * fresh URL for that tab. onDestroy clears the handler, cancels the timer and drops the tagged
 * status request.
 */
package com.selsaro.scanGoods;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.kongzue.dialog.v3.WaitDialog;
import com.evsatro.beldavio.R;
import com.selsaro.FoodBeverage.CommonUtils;
import com.selsaro.FoodBeverage.ThreadManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

public class PayQRCodeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; initView and the handler's LOAD_QR_CODE branch both look
     * views up in it.
     */
    private View view;
    /**
     * Set in onAttach; changeQRCode casts it to AppCompatActivity for the wait dialog, so the host
     * activity must be one.
     */
    private Activity mActivity;
    private TextView tvWx;
    private View lineWx;
    private LinearLayout llWx;
    private TextView tvAli;
    private View lineAli;
    private LinearLayout llAli;
    private TextView tvWxFail;
    private ImageView ivWxQrCode;
    private TextView tvWxChange;
    private LinearLayout llWxContent;
    private TextView tvAliFail;
    private ImageView ivAliQrCode;
    private TextView tvAliChange;
    private LinearLayout llAliContent;
    private LinearLayout llAllFail;
    private TextView tvChangeOffline;
    private LinearLayout llSwitch;
    private TextView tvWxTips;
    private TextView tvAliTips;
    /**
     * Must be set through setIOnlinePay before the dialog is shown, because onDismiss, onClick and
     * the status callback call it directly.
     */
    private IOnlinePay listener;
    /**
     * Sent as the Authorization header on both requests, via getHeader.
     */
    private String token = "";
    private String basic_id = "";
    private String order_id = "";
    /**
     * QR payload per tab; an empty value means that tab has no code, and changeQRCode overwrites
     * it with the URL the server returns.
     */
    private String wx_url = "";
    private String ali_url = "";
    /**
     * A value of "1" shows the change button on a tab whose URL is empty, and on its own is enough
     * to keep the tab switcher visible.
     */
    private String wx_own_state = "";
    private String ali_own_state = "";
    /**
     * Message codes that mHandler dispatches on.
     */
    private final int LOAD_QR_CODE = 1001;
    private final int CHECK_ORDER_STATE = 1002;
    private final Timer timer = new Timer();
    /**
     * Runs on the timer's own thread, so it only posts CHECK_ORDER_STATE and leaves the request
     * and any UI work to the main thread.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = CHECK_ORDER_STATE;
            mHandler.sendMessage(message);
        }
    };
    /**
     * LOAD_QR_CODE puts the bitmap from msg.obj into the ImageView whose id is in msg.arg1;
     * CHECK_ORDER_STATE cancels any status request still running by its tag before sending a new
     * one, so at most one poll is in flight.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LOAD_QR_CODE:
                    ((ImageView) view.findViewById(msg.arg1)).setImageBitmap((Bitmap) msg.obj);
                    break;
                case CHECK_ORDER_STATE:
                    OkHttpUtils.getInstance().cancelTag("checkPayStatus");
                    checkPayStatus();
                    break;
            }
        }
    };
    /**
     * Parallel arrays indexed by tab (0 wx, 1 ali), filled at the end of initView; switchQRCode
     * resets every entry and then highlights one.
     */
    private TextView[] tvs = new TextView[2];
    private View[] lines = new View[2];
    private LinearLayout[] lls = new LinearLayout[2];

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Bundle keys read later by initVariables: token, basic_id, order_id, wx_url, ali_url,
     * wx_own_state and ali_own_state.
     */
    public static PayQRCodeDialog newInstance(Bundle bundle) {
        PayQRCodeDialog dialog = new PayQRCodeDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_pay_qr_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView fills the tab arrays and initVariables loads the URLs, and
        // fetchData needs both.
        initView();
        initVariables();
        fetchData();
    }

    private void initView() {
        tvWx = view.findViewById(R.id.tv_wx);
        lineWx = view.findViewById(R.id.line_wx);
        llWx = view.findViewById(R.id.ll_wx);
        tvAli = view.findViewById(R.id.tv_ali);
        lineAli = view.findViewById(R.id.line_ali);
        llAli = view.findViewById(R.id.ll_ali);
        tvWxFail = view.findViewById(R.id.tv_wx_fail);
        ivWxQrCode = view.findViewById(R.id.iv_wx_qr_code);
        tvWxChange = view.findViewById(R.id.tv_wx_change);
        llWxContent = view.findViewById(R.id.ll_wx_content);
        tvAliFail = view.findViewById(R.id.tv_ali_fail);
        ivAliQrCode = view.findViewById(R.id.iv_ali_qr_code);
        tvAliChange = view.findViewById(R.id.tv_ali_change);
        llAliContent = view.findViewById(R.id.ll_ali_content);
        llAllFail = view.findViewById(R.id.ll_all_fail);
        llSwitch = view.findViewById(R.id.ll_switch);
        tvChangeOffline = view.findViewById(R.id.tv_change_offline);
        tvWxTips = view.findViewById(R.id.tv_wx_tips);
        tvAliTips = view.findViewById(R.id.tv_ali_tips);
        llWx.setOnClickListener(this);
        llAli.setOnClickListener(this);
        tvWxChange.setOnClickListener(this);
        tvAliChange.setOnClickListener(this);
        tvChangeOffline.setOnClickListener(this);
        tvs[0] = tvWx;
        tvs[1] = tvAli;
        lines[0] = lineWx;
        lines[1] = lineAli;
        lls[0] = llWxContent;
        lls[1] = llAliContent;
    }

    /**
     * Stretches the window to full width with 30dp padding on each side and wrap-content height,
     * then copies the arguments into fields.
     */
    private void initVariables() {
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(CommonUtils.dp2px(30), 0, CommonUtils.dp2px(30), 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        token = getArguments().getString("token");
        basic_id = getArguments().getString("basic_id");
        order_id = getArguments().getString("order_id");
        wx_url = getArguments().getString("wx_url");
        ali_url = getArguments().getString("ali_url");
        wx_own_state = getArguments().getString("wx_own_state");
        ali_own_state = getArguments().getString("ali_own_state");
    }

    private void fetchData() {
        // Example: wx_url and ali_url empty with wx_own_state "1" shows the switcher, and tab 0
        // opens with its fail text and change button; only when all four checks fail does the
        // all-failed panel show instead.
        if (!TextUtils.isEmpty(wx_url) || !TextUtils.isEmpty(ali_url) || Objects.equal(wx_own_state, "1") || Objects.equal(ali_own_state, "1")) {
            llSwitch.setVisibility(View.VISIBLE);
            llAllFail.setVisibility(View.GONE);
            switchQRCode(0);
        } else {
            llSwitch.setVisibility(View.GONE);
            llAllFail.setVisibility(View.VISIBLE);
        }
        // Polling starts in both branches: first check after 8000 ms, then every 3000 ms until the
        // timer is cancelled.
        timer.schedule(timerTask, 8000, 3000);
    }

    /**
     * 切换二维码
     *
     * @param index 0:微信支付 1:支付宝支付
     */
    private void switchQRCode(int index) {
        // Every tab is first returned to its unselected look; index must be 0 or 1, or the array
        // access below throws.
        for (TextView textView : tvs) {
            textView.setTextColor(Color.parseColor("#333333"));
        }
        for (View line : lines) {
            line.setVisibility(View.GONE);
        }
        for (LinearLayout linearLayout : lls) {
            linearLayout.setVisibility(View.GONE);
        }
        tvs[index].setTextColor(Color.parseColor("#10C97F"));
        lines[index].setVisibility(View.VISIBLE);
        lls[index].setVisibility(View.VISIBLE);
        // With a URL the code is encoded again on each selection and the tips show; without one
        // the fail text shows and the change button appears only when that tab's own_state is "1".
        switch (index) {
            case 0:
                if (!TextUtils.isEmpty(wx_url)) {
                    showQRCode(wx_url, ivWxQrCode);
                    tvWxFail.setVisibility(View.GONE);
                    tvWxChange.setVisibility(View.GONE);
                    tvWxTips.setVisibility(View.VISIBLE);
                } else {
                    tvWxTips.setVisibility(View.GONE);
                    tvWxFail.setVisibility(View.VISIBLE);
                    if (Objects.equal(wx_own_state, "1")) {
                        tvWxChange.setVisibility(View.VISIBLE);
                    } else {
                        tvWxChange.setVisibility(View.GONE);
                    }
                }
                break;
            case 1:
                if (!TextUtils.isEmpty(ali_url)) {
                    showQRCode(ali_url, ivAliQrCode);
                    tvAliFail.setVisibility(View.GONE);
                    tvAliChange.setVisibility(View.GONE);
                    tvAliTips.setVisibility(View.VISIBLE);
                } else {
                    tvAliTips.setVisibility(View.GONE);
                    tvAliFail.setVisibility(View.VISIBLE);
                    if (Objects.equal(ali_own_state, "1")) {
                        tvAliChange.setVisibility(View.VISIBLE);
                    } else {
                        tvAliChange.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * 生成二维码
     *
     * @param url       二维码内容
     * @param imageView 设置对象
     */
    private void showQRCode(String url, ImageView imageView) {
        // Encoding a 240dp code runs off the main thread; the result goes back through mHandler
        // because views may only be touched on the main thread, with the target named by its view
        // id.
        ThreadManager.getThreadPoolProxy().execute(() -> {
            Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(url, CommonUtils.dp2px(240));
            Message message = new Message();
            message.what = LOAD_QR_CODE;
            message.obj = bitmap;
            message.arg1 = imageView.getId();
            mHandler.sendMessage(message);
        });
    }

    /**
     * 切换二维码
     *
     * @param index 0:微信支付 1:支付宝支付
     */
    private void changeQRCode(int index) {
        // Sends type as index + 1, so tab 0 sends "1" and tab 1 sends "2"; the wait dialog shown
        // in onBefore is closed in onAfter.
        OkHttpUtils.get()
                .url("https://www.shop.example/Api/public/getScanLx")
                .headers(getHeader())
                .addParams("order_id", order_id)
                .addParams("basic_id", basic_id)
                .addParams("type", String.valueOf(index + 1))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        WaitDialog.show((AppCompatActivity) mActivity, "");
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        WaitDialog.dismiss();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only a toast; the tab's state is unchanged, so the change button stays
                        // and the user can tap it again.
                        CommonUtils.toast("网络异常，请检查网络");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject obj = JSON.parseObject(response);
                        // On code 100 the returned URL is stored in the tab's field, so later tab
                        // switches show it, then encoded, and the fail text and change button are
                        // hidden; any other code shows the server's message.
                        if (obj.getIntValue("code") == 100) {
                            JSONObject data = obj.getJSONObject("data");
                            switch (index) {
                                case 0:
                                    wx_url = data.getString("url");
                                    showQRCode(wx_url, ivWxQrCode);
                                    tvWxChange.setVisibility(View.GONE);
                                    tvWxFail.setVisibility(View.GONE);
                                    tvWxTips.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    ali_url = data.getString("url");
                                    showQRCode(ali_url, ivAliQrCode);
                                    tvAliChange.setVisibility(View.GONE);
                                    tvAliFail.setVisibility(View.GONE);
                                    tvAliTips.setVisibility(View.VISIBLE);
                                    break;
                            }
                        } else {
                            CommonUtils.toast(obj.getString("message"));
                        }
                    }
                });
    }

    /**
     * 检查支付状态
     */
    private void checkPayStatus() {
        // Tagged so the handler and onDestroy can cancel it; errors are ignored and the next timer
        // tick simply retries.
        OkHttpUtils.get()
                .url("https://www.shop.example/Api/public/getOrderState")
                .headers(getHeader())
                .addParams("basic_id", basic_id)
                .addParams("order_id", order_id)
                .tag("checkPayStatus")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject obj = JSON.parseObject(response);
                        // Code 100 reports success with the "money" value and 103 reports short
                        // stock; any other code is ignored and polling carries on.
                        if (obj.getIntValue("code") == 100) {
                            JSONObject data = obj.getJSONObject("data");
                            listener.onPaySuccess(data.getString("money"));
                        } else if (obj.getIntValue("code") == 103) {
                            listener.onStockNotEnough();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Tab headers switch the visible code, the change buttons fetch a new URL for their tab,
        // and the offline button is handed to the listener.
        switch (v.getId()) {
            case R.id.ll_wx:
                switchQRCode(0);
                break;
            case R.id.ll_ali:
                switchQRCode(1);
                break;
            case R.id.tv_wx_change:
                changeQRCode(0);
                break;
            case R.id.tv_ali_change:
                changeQRCode(1);
                break;
            case R.id.tv_change_offline:
                listener.onChangeOffline();
                break;
        }
    }

    /**
     * Header map holding only the token under Authorization.
     */
    private HashMap<String, String> getHeader() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Authorization", token);
        return map;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener hears about every dismissal, whatever caused it.
        listener.onDismiss();
    }

    public void setIOnlinePay(IOnlinePay listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Removes queued bitmap and check messages so none touch the view after destruction, then
        // stops further timer ticks and drops a status request still in flight.
        mHandler.removeCallbacksAndMessages(null);
        timer.cancel();
        OkHttpUtils.getInstance().cancelTag("checkPayStatus");
        super.onDestroy();
    }

    /**
     * Callbacks the host implements to react to dismissal, short stock, confirmed payment with its
     * amount, and the switch to offline payment.
     */
    public interface IOnlinePay {
        void onDismiss();

        void onStockNotEnough();

        void onPaySuccess(String money);

        void onChangeOffline();
    }
}
