/*
 * Robolectric tests that run MainActivity end to end. They check the permission request and the
 * JavaScript-enabled shop page, EventBus messages forwarded into the page, and the phone-settings
 * prompt that leads to PhoneSetUpActivity. They also check ringing-call numbers sent as UDP
 * datagrams until a reply arrives, a toast when UDP capture cannot start, and WeChat SDK responses
 * routed through WXEntryActivity back to the page. Each test starts the activity through the
 * inherited startMain and waits with await or awaitPageCall. The page is recorded as JavaScript
 * call strings, and answerFromWeChat replays the SDK's own message channel.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.beldavio.service.UdpHelper;
import com.evsatro.beldavio.R;
import com.evsatro.beldavio.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yanzhenjie.permission.PermissionActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsShopPageWithBridge() throws Exception {
        // With every main permission denied, the app has to ask for them, so its first started
        // activity is PermissionActivity carrying the same list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MAIN_PERMISSIONS);
        MainActivity main = startMain(false);
        // The permission request is started asynchronously, so the test polls before taking the
        // intent.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        assertArrayEquals(MAIN_PERMISSIONS, request.getStringArrayExtra("KEY_INPUT_PERMISSIONS"));
        assertEquals("https://www.shop.example/merchant/", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(web(main).getSettings().getJavaScriptEnabled());
        // The event's two strings reach the page as one quoted JavaScript call, which shows the
        // EventBus subscriber bridges into the web view.
        EventBus.getDefault().post(new MessageEvent("CameraActivity.confirm", "https://images.example/a.png"));
        awaitPageCall("onMessageEvent(\"CameraActivity.confirm\",\"https://images.example/a.png\")");
    }

    @Test
    public void phoneSettingsPromptUntilTappedThenMakerGuide() throws Exception {
        startMain(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为帮助您正常接单，请完成手机基本设置", shadowOf(prompt).getMessage().toString());
        // Tapping the positive button is what stores havesetphone=true in the 0xiao preferences
        // and starts PhoneSetUpActivity; the test asserts both effects.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !prompt.isShowing());
        Context app = RuntimeEnvironment.getApplication();
        // The guide is started on the application context, so it is read from the application's
        // shadow rather than the activity's.
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhoneSetUpActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(app.getSharedPreferences("0xiao", 0).getBoolean("havesetphone", false));

        // Pairs each Build.MANUFACTURER value with the title the setup screen must show; two
        // spellings share one title, and the last row covers a maker without its own branch.
        String[][] makers = {{"HUAWEI", "华为手机设置"}, {"OPPO", "OPPO手机设置"}, {"vivo", "VIVO手机设置"},
                {"Xiaomi", "小米手机设置"}, {"Meizu", "魅族手机设置"}, {"三星", "三星手机设置"},
                {"samsung", "三星手机设置"}, {"Google", "通用手机设置"}};
        for (String[] maker : makers) {
            // Build.MANUFACTURER is a static final field, so reflection sets it, and it must be
            // set before the activity is built because the title is chosen during setup.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker[0]);
            // Each row builds a fresh activity from the same guide intent, so no title carries
            // over between rows.
            PhoneSetUpActivity setUp = Robolectric.buildActivity(PhoneSetUpActivity.class, guide).setup().get();
            assertEquals(maker[1], ((TextView) setUp.findViewById(R.id.head_titleView)).getText().toString());
            setUp.findViewById(R.id.head_back_button).performClick();
            assertTrue(setUp.isFinishing());
        }
    }

    @Test
    public void ringingCallNumberGoesOutAsDatagramUntilAReply() throws Exception {
        // The receiver is bound before MainActivity starts, so the first datagram cannot be lost;
        // try-with-resources closes it even when an assertion fails.
        try (DatagramSocket receiver = new DatagramSocket(53526, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(4000);
            MainActivity main = startMain(false);
            TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
            // The send thread's handler appears asynchronously; sending before it exists would
            // have nowhere to post.
            await(() -> UdpHelper.getSendThreadHandler() != null);
            assertTrue(ShadowLog.getLogsForTag("FoodBeverage").stream().anyMatch(l -> l.msg.equals("udp send thread started")));

            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
            // With no reply, exactly three copies of "tel:" plus the number arrive, each within
            // the 4000 ms timeout.
            for (int i = 0; i < 3; i++) {
                assertEquals("tel:13800138000", receive(receiver));
            }
            // A shorter 1500 ms wait that ends in a timeout proves there is no fourth copy, so
            // resending stops after three.
            receiver.setSoTimeout(1500);
            assertNull(receive(receiver));

            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900139000");
            DatagramPacket number = new DatagramPacket(new byte[64], 64);
            assertEquals("tel:13900139000", receive(receiver, number));
            // One reply byte to the sender stops the resends; the 3500 ms silence that follows
            // shows no second copy comes.
            receiver.send(new DatagramPacket(new byte[]{1}, 1, number.getSocketAddress()));
            receiver.setSoTimeout(3500);
            assertNull(receive(receiver));

            // Quitting the thread is confirmed through its log line, so the next test does not
            // share a live sender.
            UdpHelper.quitSendThread();
            await(() -> ShadowLog.getLogsForTag("FoodBeverage").stream().anyMatch(l -> l.msg.equals("udp send thread stopped")));
        }
    }

    /**
     * A 64-byte buffer fits these payloads; DatagramSocket drops any bytes beyond the buffer.
     */
    private static String receive(DatagramSocket socket) throws Exception {
        return receive(socket, new DatagramPacket(new byte[64], 64));
    }

    /** The next datagram's text, or null when none comes in time; the packet keeps its source. */
    private static String receive(DatagramSocket socket, DatagramPacket packet) throws Exception {
        try {
            // A timeout becomes null, so callers can assert that nothing arrived.
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Only getLength() bytes are decoded, because the rest of the buffer is unused.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void udpStartErrorIsShown() throws Exception {
        // The bad udp_address is committed before startup so the app reads it when it starts call
        // capture and shows the failure toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("0xiao", 0).edit().putString("udp_address", "[bad").commit();
        startMain(false);
        await(() -> "启动来电捕获失败，请重启应用".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Plays WeChat: answers the app through the SDK's own channel and starts what it names. */
    private static WXEntryActivity answerFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response writes its own fields (transaction, code, extMsg, errCode) into the bundle,
        // as the SDK does when it answers.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressing the app's package makes the SDK channel start the app's entry activity with
        // this bundle.
        args.targetPkgName = "com.evsatro.beldavio";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        Context app = RuntimeEnvironment.getApplication();
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Setting up WXEntryActivity with the recorded intent runs its response handling.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatLoginCodeReachesPage() throws Exception {
        MainActivity main = startMain(false);
        // In the Robolectric environment the login call ends in the toast the test waits for, and
        // no real login flow opens.
        page(main).wxLogin();
        await(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));

        SendAuth.Resp resp = new SendAuth.Resp();
        // The transaction tag together with the code is what the page receives as
        // getCode("CODE-42").
        resp.transaction = "wxLogin";
        resp.code = "CODE-42";
        WXEntryActivity entry = answerFromWeChat(resp);
        awaitPageCall("getCode(\"CODE-42\")");
        assertTrue(entry.isFinishing());
    }

    @Test
    public void miniProgramAnswerReachesPageAndBringsMainBack() throws Exception {
        MainActivity main = startMain(false);
        page(main).launchMiniProgram("gh_shop", "pages/index");
        await(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));

        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "wechat";
        WXEntryActivity entry = answerFromWeChat(resp);
        awaitPageCall("miniProgramCallBack(\"wechat\")");
        // After forwarding the result, the entry activity brings MainActivity forward again and
        // finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // A cancelled response makes the page receive a fixed argument in place of extMsg; the
        // same Resp object is reused with only errCode changed.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(resp);
        awaitPageCall("miniProgramCallBack(\"105\")");
    }
}
