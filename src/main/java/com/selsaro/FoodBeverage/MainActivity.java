/*
 * Hosts the shop's web page and links it to native features. Page calls arrive on JsBridge, which
 * opens camera screens, WeChat requests, payment and goods dialogs, or sends numbered messages to
 * the Bluetooth printer thread. Every answer comes back through callPage as a script run in the
 * page. Those answers include dialog callbacks, printer results, EventBus events and the static
 * methods that other classes call. The static instance field lets those static entry points reach
 * the live activity. onCreate sets up the WebView, the printer subscription, the UDP send thread
 * and the call-state listener, and onDestroy undoes each of them.
 */
package com.selsaro.FoodBeverage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldavio.service.UdpHelper;
import com.evsatro.beldavio.R;
import com.evsatro.beldavio.wxapi.wexinApi;
import com.evsatro.jpush.PushHelper;
import com.selsaro.btprint.BlueToothPrintManagerThread;
import com.selsaro.scanGoods.Goods;
import com.selsaro.scanGoods.PayQRCodeDialog;
import com.selsaro.scanGoods.PaySuccessDialog;
import com.selsaro.scanGoods.SearchGoodsDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Main screen: the shop's web page in a WebView. The page calls the JavaScript interface "android";
 * results go back to the page as calls of its JavaScript functions.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so callPage silently drops scripts while no
     * MainActivity is alive.
     */
    private static MainActivity instance;
    /**
     * Static so other classes can post to it through getHandler; it stays null until the first
     * onCreate.
     */
    private static Handler handler;
    private WebView webView;
    private wexinApi wxApi;
    private Handler printerHandler;
    /**
     * Kept as a field so onDestroy can pass this same listener with LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * 200334 shows its text; 200341 and 200342 report that the UDP thread stopped or started.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Each of these three forwards one value to the page function of the same name; getStypeTrue
     * sends a bare JSON true or false.
     */
    public static void getCode(String code) {
        callPage("getCode", code);
    }

    public static void miniProgramCallBack(String extMsg) {
        callPage("miniProgramCallBack", extMsg);
    }

    public static void getStypeTrue(boolean success) {
        callPage("getStypeTrue", success);
    }

    /**
     * Calls the page's function with the values as JSON arguments, on the UI thread.
     */
    private static void callPage(String function, Object... values) {
        // Read once into a local, so an onDestroy that clears instance on another thread cannot
        // null it between the check and the use.
        MainActivity activity = instance;
        if (activity == null) {
            return;
        }
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < values.length; i++) {
            js.append(i == 0 ? "" : ",").append(JSON.toJSONString(values[i]));
        }
        String script = js.append(')').toString();
        // evaluateJavascript has to run on the UI thread, but callers include bridge methods
        // running on a WebView thread; the null callback means anything the page returns is
        // ignored.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(script, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both init calls come before any toast or preference read further down, such as the
        // havesetphone check at the end.
        instance = this;
        SharedPreferenceUtil.init(this);
        CommonUtils.init(this);
        wxApi = new wexinApi(this);
        // Bound to the main looper, so a background thread that posts 200334 gets its toast shown
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200334) {
                    CommonUtils.toast((String) msg.obj);
                } else if (msg.what == 200341) {
                    Log.d("udp send thread stopped");
                } else if (msg.what == 200342) {
                    Log.d("udp send thread started");
                }
            }
        };

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes followed links load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // Added before loadUrl so the first page load can already call window.android.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.loadUrl(getString(R.string.url_main));

        // onMessageEvent is the subscriber; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Results 5, 16 and 6 of the printer thread, with the printer's name and address.
        printerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Forwards msg.what together with the name and address from the result's Bundle,
                // for example onPrinterResult(5,"P1","X").
                callPage("onPrinterResult", msg.what, msg.getData().getString("name"), msg.getData().getString("address"));
            }
        };
        // The handler is subscribed before getInstance is called, and getInstance's result is not
        // kept; onDestroy unsubscribes the handler and quits the thread.
        BlueToothPrintManagerThread.addSubscribeHandler(printerHandler);
        BlueToothPrintManagerThread.getInstance();

        AndPermission.with(this)
                .permission(new String[]{Permission.READ_PHONE_STATE, Permission.READ_CALL_LOG}, Permission.Group.STORAGE)
                .start();
        // Paired with quitSendThread in onDestroy; the listener below forwards numbers only while
        // getSendThreadHandler returns a handler.
        UdpHelper.startSendThread();
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Handler udpHandler = UdpHelper.getSendThreadHandler();
                // Only ringing calls with a non-empty number are forwarded, as message 200331
                // carrying the number string; other call states and empty numbers are dropped.
                if (state == TelephonyManager.CALL_STATE_RINGING && udpHandler != null && !TextUtils.isEmpty(phoneNumber)) {
                    udpHandler.obtainMessage(200331, phoneNumber).sendToTarget();
                }
            }
        };
        getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The default is false, so the PushHelper dialog appears on every start until havesetphone
        // is stored as true.
        if (!SharedPreferenceUtil.getBoolean("havesetphone", false)) {
            new PushHelper(this).showDialog();
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // ThreadMode.MAIN delivers the event on the UI thread whichever thread posted it; type and
        // message become the two arguments in the page.
        callPage("onMessageEvent", event.type, event.message);
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so no listener, thread or subscriber keeps
        // reaching this activity after it is destroyed.
        getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        UdpHelper.quitSendThread();
        BlueToothPrintManagerThread.delSubscribeHandler(printerHandler);
        BlueToothPrintManagerThread.quitThread();
        EventBus.getDefault().unregister(this);
        // A newer MainActivity may already have replaced instance, so the field is cleared only if
        // it still points to this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void sendToPrinter(int what, Object obj, Bundle data) {
        // The Message is filled and handed to the printer thread from the UI thread. obj carries a
        // bare value such as an address, and data carries a keyed Bundle.
        runOnUiThread(() -> {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            if (data != null) {
                msg.setData(data);
            }
            BlueToothPrintManagerThread.getInstance().sendMsg(msg);
        });
    }

    /**
     * Uses the same name and address keys that printerHandler reads back from result messages.
     */
    private static Bundle printerBundle(String name, String address) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("address", address);
        return bundle;
    }

    private void showPaySuccess(String money) {
        Bundle bundle = new Bundle();
        bundle.putString("money", money);
        PaySuccessDialog dialog = PaySuccessDialog.newInstance(bundle);
        // Dismissing the success dialog tells the page through onPaySuccessDismiss.
        dialog.setIPaySuccess(() -> callPage("onPaySuccessDismiss"));
        dialog.show(getSupportFragmentManager(), "paySuccess");
    }

    /**
     * Runs the WeChat request on the UI thread, or asks for WeChat to be installed.
     */
    private void withWeChat(Runnable request) {
        runOnUiThread(() -> {
            // Checked on each request rather than once, so every call sees whether WeChat is
            // installed at that moment.
            if (wxApi.isHavaWeiXin()) {
                request.run();
            } else {
                CommonUtils.toast("请先安装微信");
            }
        });
    }

    /**
     * The page's calls, as window.android.name(...).
     */
    public class JsBridge {

        /**
         * Bridge methods are called on a WebView thread, not the UI thread, so each one defers its
         * UI or printer work through runOnUiThread.
         */
        @JavascriptInterface
        public void wxLogin() {
            withWeChat(() -> wxApi.login());
        }

        @JavascriptInterface
        public void launchMiniProgram(String userName, String path) {
            withWeChat(() -> wxApi.launchMiniProgram(userName, path));
        }

        @JavascriptInterface
        public void takePhoto(int margin, int height) {
            // margin and height travel as Intent extras, and CameraActivity sizes its crop frame
            // from them.
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, CameraActivity.class)
                    .putExtra("margin", margin).putExtra("height", height)));
        }

        @JavascriptInterface
        public void takePic() {
            runOnUiThread(() -> new TakePicDialog().show(getSupportFragmentManager(), "takePic"));
        }

        @JavascriptInterface
        public void connectPrinter(String name, String address) {
            // Printer codes per call: connect sends 8, auto-connect 7, reconnect 16, print 6 with
            // the text under the data key, and disconnect 9.
            sendToPrinter(8, null, printerBundle(name, address));
        }

        @JavascriptInterface
        public void autoConnectPrinter(String address) {
            // Unlike the other printer calls, the address travels as msg.obj with no Bundle.
            sendToPrinter(7, address, null);
        }

        @JavascriptInterface
        public void reconnectPrinter(String name, String address) {
            sendToPrinter(16, null, printerBundle(name, address));
        }

        @JavascriptInterface
        public void printText(String data) {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            sendToPrinter(6, null, bundle);
        }

        @JavascriptInterface
        public void disconnectPrinter() {
            sendToPrinter(9, null, null);
        }

        @JavascriptInterface
        public void showPayQRCode(String json) {
            // Parsed on the bridge thread. Only these seven keys are copied, each read as a
            // string, and a missing key stores null.
            JSONObject order = JSON.parseObject(json);
            Bundle bundle = new Bundle();
            for (String key : new String[]{"token", "basic_id", "order_id", "wx_url", "ali_url", "wx_own_state", "ali_own_state"}) {
                bundle.putString(key, order.getString(key));
            }
            runOnUiThread(() -> {
                PayQRCodeDialog dialog = PayQRCodeDialog.newInstance(bundle);
                dialog.setIOnlinePay(new PayQRCodeDialog.IOnlinePay() {
                    @Override
                    public void onDismiss() {
                        callPage("onPayQRCodeDismiss");
                    }

                    @Override
                    public void onStockNotEnough() {
                        // The stock, success and offline outcomes close the QR dialog before
                        // acting. Success opens the success dialog instead of calling the page
                        // directly.
                        dialog.dismiss();
                        callPage("onStockNotEnough");
                    }

                    @Override
                    public void onPaySuccess(String money) {
                        dialog.dismiss();
                        showPaySuccess(money);
                    }

                    @Override
                    public void onChangeOffline() {
                        dialog.dismiss();
                        callPage("onChangeOffline");
                    }
                });
                dialog.show(getSupportFragmentManager(), "payQRCode");
            });
        }

        @JavascriptInterface
        public void searchGoods(String json) {
            ArrayList<Goods> goodsList = new ArrayList<>();
            // Each array element needs name and barcode fields; Goods is Parcelable so that the
            // list fits in the dialog's argument Bundle.
            JSONArray array = JSON.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                JSONObject goods = array.getJSONObject(i);
                goodsList.add(new Goods(goods.getString("name"), goods.getString("barcode")));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("goods", goodsList);
            runOnUiThread(() -> {
                SearchGoodsDialog dialog = SearchGoodsDialog.newInstance(bundle);
                dialog.setISearchGoods(new SearchGoodsDialog.ISearchGoods() {
                    @Override
                    public void onAdd(Goods goods) {
                        // new JSONObject(true) keeps insertion order, so the page receives
                        // onAdd({"name":"Cola","barcode":"123"}) with name first.
                        callPage("onAdd", new JSONObject(true).fluentPut("name", goods.getName())
                                .fluentPut("barcode", goods.getBarcode()));
                    }

                    @Override
                    public void onDismiss() {
                        callPage("onSearchGoodsDismiss");
                    }
                });
                dialog.show(getSupportFragmentManager(), "searchGoods");
            });
        }
    }
}
