/*
 * Robolectric tests for MainActivity's native dialogs opened from the page: the payment QR dialog,
 * the payment-success dialog and the goods search dialog. HTTP answers come from the inherited
 * responses map, keyed by API path, and each request the app makes is collected in requests for
 * checks. Dialogs are found by fragment tag through dialogView, and page callbacks are checked as
 * JavaScript call strings. QR images are decoded back to text with ZXing, so the assertions cover
 * the drawn content itself.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.beldavio.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanGoodsTest extends AppTestBase {
    /**
     * Set by each test after its response stubs are in place, because startMain may already
     * trigger requests.
     */
    private MainActivity main;

    /**
     * Reads the drawn bitmap back into ARGB pixels and decodes it. PURE_BARCODE is valid because
     * the view holds only the code, and an unreadable image throws instead of returning null.
     */
    private static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * A MockResponse with only a body, which is a 200 answer.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    @Test
    public void payQRCodeDrawsChangesClosesOnStockShortAndShowsSuccess() throws Exception {
        // The payment-method change answers with a new URL, and the change button must draw it as
        // a QR code.
        responses.put("/Api/public/getScanLx", json("{\"code\":100,\"data\":{\"url\":\"https://pay.example/ali\"}}"));
        responses.put("/Api/public/getOrderState", json("{\"code\":103}"));
        main = startMain(false);
        // Only wx_url has a value, so one QR code can be drawn at once; ali_own_state "1" marks
        // that side as failing until it is changed.
        page(main).showPayQRCode("{\"token\":\"T1\",\"basic_id\":\"B1\",\"order_id\":\"O1\",\"wx_url\":\"https://pay.example/wx\","
                + "\"ali_url\":\"\",\"wx_own_state\":\"0\",\"ali_own_state\":\"1\"}");
        View v = dialogView(main, "payQRCode");
        ImageView wx = v.findViewById(R.id.iv_wx_qr_code), ali = v.findViewById(R.id.iv_ali_qr_code);
        // The QR bitmap is drawn asynchronously, so the test waits for the drawable first.
        await(() -> wx.getDrawable() != null);
        assertEquals("https://pay.example/wx", qrText(wx));

        v.findViewById(R.id.ll_ali).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_ali_fail).getVisibility());
        // Changing shows a wait dialog while getScanLx is in flight, then hides it once the
        // returned URL is drawn and the fail text is gone.
        v.findViewById(R.id.tv_ali_change).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        await(() -> ali.getDrawable() != null);
        assertFalse(wait.isShowing());
        assertEquals("https://pay.example/ali", qrText(ali));
        assertEquals(View.GONE, v.findViewById(R.id.tv_ali_fail).getVisibility());
        // The first getScanLx request must carry order_id O1, basic_id B1, type 2 and the token T1
        // as its Authorization header, all taken from the JSON passed to showPayQRCode.
        RecordedRequest change = requests.stream().filter(r -> r.getRequestLine().contains("getScanLx")).findFirst().get();
        // The request line holds only the path and query, so a scheme and host are added for
        // HttpUrl to parse it.
        HttpUrl url = HttpUrl.get("http://x" + change.getRequestLine().split(" ")[1]);
        assertEquals("O1 B1 2 T1", url.queryParameter("order_id") + " " + url.queryParameter("basic_id") + " "
                + url.queryParameter("type") + " " + change.getHeader("Authorization"));

        awaitPageCall("onStockNotEnough()");
        awaitPageCall("onPayQRCodeDismiss()");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("payQRCode") == null);

        // With code 100 and a money value, the next showPayQRCode skips the QR dialog and opens
        // paySuccess at once.
        responses.put("/Api/public/getOrderState", json("{\"code\":100,\"data\":{\"money\":\"12.50\"}}"));
        page(main).showPayQRCode("{\"order_id\":\"O1\",\"wx_url\":\"https://pay.example/wx\"}");
        View success = dialogView(main, "paySuccess");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("payQRCode") == null);
        // "12.50" is shown as "12.5", which shows the amount is reformatted and not copied as
        // text.
        assertEquals("12.5", ((TextView) success.findViewById(R.id.tv_money)).getText().toString());
        success.findViewById(R.id.tv_confirm).performClick();
        awaitPageCall("onPaySuccessDismiss()");
    }

    @Test
    public void payQRCodeWithNothingToShowShowsAllFailedAndChangeOfflineCloses() throws Exception {
        main = startMain(false);
        // With no URLs and wx_own_state "0", nothing can be drawn, so the all-failed panel shows
        // and the switch row is hidden.
        page(main).showPayQRCode("{\"order_id\":\"O2\",\"wx_own_state\":\"0\"}");
        View v = dialogView(main, "payQRCode");
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_all_fail).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ll_switch).getVisibility());
        v.findViewById(R.id.tv_change_offline).performClick();
        awaitPageCall("onChangeOffline()");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("payQRCode") == null);
    }

    @Test
    public void searchGoodsMatchesPicksAndAdds() throws Exception {
        main = startMain(false);
        page(main).searchGoods("[{\"name\":\"可乐\",\"barcode\":\"690001\"},{\"name\":\"雪碧\",\"barcode\":\"690002\"},"
                + "{\"name\":\"可乐零度\",\"barcode\":\"690003\"}]");
        View v = dialogView(main, "searchGoods");
        EditText search = v.findViewById(R.id.et_search);
        RecyclerView list = v.findViewById(R.id.rv_search);
        View noGoods = v.findViewById(R.id.tv_no_goods);

        // A full barcode matches one item, "xyz" matches none and shows the no-goods text, and the
        // shared name matches two items while the text becomes INVISIBLE, not GONE.
        search.setText("690002");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("xyz");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noGoods.getVisibility());
        search.setText("可乐");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, noGoods.getVisibility());

        // Adding before picking an item only shows a toast and keeps the dialog open.
        v.findViewById(R.id.tv_add).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        // The RecyclerView makes view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // Position 1 of the filtered list is the third input item. Picking it copies its name into
        // the search box and empties the list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("可乐零度", search.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        v.findViewById(R.id.tv_add).performClick();
        // The picked item goes to onAdd as its JSON object, and the dialog then closes.
        awaitPageCall("onAdd({\"name\":\"可乐零度\",\"barcode\":\"690003\"})");
        awaitPageCall("onSearchGoodsDismiss()");

        page(main).searchGoods("[]");
        // Tapping the area outside the content closes an empty search dialog with no callback
        // checked.
        dialogView(main, "searchGoods").findViewById(R.id.view_top).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("searchGoods") == null);
    }
}
