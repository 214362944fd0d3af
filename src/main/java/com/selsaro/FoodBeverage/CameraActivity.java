/*
 * Captures one photo from a live camera preview, lets the user retake or confirm it, then uploads
 * the part inside an on-screen crop frame and reports the resulting image URL. The crop frame's
 * height and side margins come from the intent extras "height" and "margin", both in dp. Pressing
 * take adds a one-shot frame processor that turns the next preview frame into an upright bitmap
 * trimmed to the preview's aspect ratio. That bitmap is stored in bitmapTemp and shown in place of
 * the preview. Confirm compresses bitmapTemp, crops the frame area, Base64-encodes it, posts it,
 * and on success sends a MessageEvent and finishes. Retake clears bitmapTemp and restores the
 * preview.
 */
package com.selsaro.FoodBeverage;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.glidebitmappool.GlideBitmapPool;
import com.jaeger.library.StatusBarUtil;
import com.evsatro.beldavio.R;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zxy.tiny.Tiny;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    CameraView cameraViewFull;
    private FrameLayout flCrop;
    ImageView imageView;
    private Button btnRetake;
    private Button btnConfirm;
    LinearLayout llFinish;
    Button btnTake;
    /**
     * Crop of the compressed image that is encoded and uploaded on confirm.
     */
    private Bitmap bitmapCurrent;
    /**
     * Captured, aspect-trimmed photo, written by the frame processor and read by confirm; null
     * after retake.
     */
    Bitmap bitmapTemp;
    DisplayMetrics dm;
    /**
     * Screen rotation in quarter turns, updated by the orientation listener.
     */
    private int degree;
    private int margin;
    private int height;
    /**
     * Ratio of compressed-image pixels to screen pixels, used to map the crop frame onto the
     * image.
     */
    private float scale;
    private RelativeLayout rlHeader;
    private OrientationEventListener mScreenOrientationEventListener;
    NV21ToBitmap nv21ToBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        margin = getIntent().getIntExtra("margin", 0);
        height = getIntent().getIntExtra("height", 0);
        btnBack = findViewById(R.id.head_back_button);
        tvTitle = findViewById(R.id.head_titleView);
        rlHeader = findViewById(R.id.rl_header);
        btnBack.setOnClickListener(v -> finish());
        tvTitle.setText("拍照识别");
        cameraViewFull = findViewById(R.id.camera_view_full);
        cameraViewFull.setLifecycleOwner(this);
        flCrop = findViewById(R.id.fl_crop);
        imageView = findViewById(R.id.image_view);
        btnRetake = findViewById(R.id.btn_retake);
        btnRetake.setOnClickListener(this);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        llFinish = findViewById(R.id.ll_finish);
        btnTake = findViewById(R.id.btn_take);
        btnTake.setOnClickListener(this);
        dm = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flCrop.getLayoutParams();
        // Falls back to full height when the requested height does not fit in the screen height
        // minus 70dp: on a 800dp-tall screen, a height of 750 gives 730 < 750 and so MATCH_PARENT.
        if (px2dp(dm.heightPixels) - 70 < height) {
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = dp2px(height);
        }

        // Screen width less the margin on both sides: 1080px wide, margin 20dp at density 3 gives
        // 1080 - 120 = 960px.
        lp.width = dm.widthPixels - dp2px(margin) * 2;
        flCrop.setLayoutParams(lp);
        imageView.setVisibility(View.GONE);
        setEvent();
        // The colour comes from preferences; if it is absent or unparseable, the exception is
        // caught and the default colours stay.
        try {
            rlHeader.setBackgroundColor(Color.parseColor(SharedPreferenceUtil.getString("status_bar_color")));
            StatusBarUtil.setColor(this, Color.parseColor(SharedPreferenceUtil.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Converts the camera's NV21 frame data to bitmaps in the take handler.
        nv21ToBitmap = new NV21ToBitmap(this);
    }

    private void setEvent() {
        mScreenOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // Unknown, e.g. a device lying flat: the last degree is kept.
                if (i == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Angles are bucketed into quarter turns centred on 0, 90, 180 and 270; for
                // example 100 lies in [45, 135) and gives -90, while 330 and 20 both give 0.
                if (45 <= i && i < 135) {
                    degree = -90;
                } else if (135 <= i && i < 225) {
                    degree = 180;
                } else if (225 <= i && i < 315) {
                    degree = 90;
                } else {
                    degree = 0;
                }
            }
        };
        mScreenOrientationEventListener.enable();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                final ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage("上传中…");

                dialog.show();
                CameraActivity activity = this;
                // Compression runs asynchronously, and all cropping and uploading happen in its
                // callback.
                Tiny.getInstance().source(bitmapTemp).asBitmap().withOptions(new Tiny.BitmapCompressOptions())//设置压缩选项
                        .compress((isSuccess, outbmp, throwable) -> {
                            // Scale maps screen pixels onto the compressed image: 540px wide
                            // against a 1080px screen gives 0.5.
                            scale = (float) outbmp.getWidth() / dm.widthPixels;
                            // The crop is centred horizontally and starts 80dp down. With
                            // imageView 1080px, the frame 960px, density 3 and scale 0.5, x = 60 *
                            // 0.5 = 30, y = 240 * 0.5 = 120 and width = 480. The difference is
                            // halved in integer arithmetic before scaling.
                            bitmapCurrent = activity.cropBitmap(outbmp, (int) ((imageView.getWidth() - flCrop.getWidth()) / 2 * scale),
                                    (int) (dp2px(80) * scale), (int) (flCrop.getWidth() * scale), (int) (flCrop.getHeight() * scale), true);
                            String imageBase64 = Base64BitmapUtil.bitmapToBase64(bitmapCurrent);
                            String str = "data:image/png;base64," + imageBase64;
                        // The tag "uploadPic" lets onDestroy cancel a pending upload.
                        OkHttpUtils.post().url("https://upload.example/uploadForKindeditor.php")
                                .addParams("from", "APP_ID_PLACEHOLDER")
                                .addParams("scope", "app_qrcode")
                                .addParams("stream", str)
                                .tag("uploadPic")
                                .build()
                                .execute(new StringCallback() {
                                             @Override
                                             public void onError(Call call, Exception e, int id) {
                                                 dialog.dismiss();
                                                 Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                                             }

                                             @Override
                                             public void onResponse(String response, int id) {
                                                 dialog.dismiss();
                                                 Log.d("imgUrl", response);
                                                 try {
                                                     JSONObject jsonObject = new JSONObject(response);
                                                     // Only code 100 counts as success; any other code
                                                     // just dismisses the dialog and leaves the activity
                                                     // open.
                                                     if (jsonObject.getInt("code") == 100) {
                                                         // The "data" field holds a path, which is appended
                                                         // to the image host prefix before it is posted to
                                                         // subscribers.
                                                         EventBus.getDefault().post(new MessageEvent("CameraActivity.confirm", "https://images.example" + jsonObject.getString("data")));
                                                         activity.finish();
                                                     }
                                                 } catch (JSONException e) {
                                                     e.printStackTrace();
                                                     Toast.makeText(activity, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                 }
                                             }
                                         });
                        });
                break;
            case R.id.btn_retake:
                // Dropping the captured bitmap and swapping the views back returns the screen to
                // live preview.
                bitmapTemp = null;
                imageView.setVisibility(View.GONE);
                cameraViewFull.setVisibility(View.VISIBLE);
                llFinish.setVisibility(View.GONE);
                btnTake.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_take:
                // The processor handles only the first frame it receives and then removes itself,
                // so a single tap yields a single capture.
                cameraViewFull.addFrameProcessor(new FrameProcessor() {
                    @Override
                    public void process(@NonNull Frame frame) {
                        // freeze gives a copy that stays usable after this call and has to be
                        // released, which happens at the end.
                        Frame frameLatest = frame.freeze();
                        cameraViewFull.removeFrameProcessor(this);
                        Bitmap src = nv21ToBitmap.nv21ToBitmap(frameLatest.getData(), frameLatest.getSize().getWidth(), frameLatest.getSize().getHeight());
                        Matrix matrix = new Matrix();
                        // A quarter turn clockwise swaps width and height, so a landscape sensor
                        // frame becomes portrait.
                        matrix.postRotate(90);
                        // 得到旋转后的图片
                        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                        Bitmap dst = null;
                        // Trims the rotated image to the preview's aspect ratio, keeping the
                        // centre. Take a 720x1280 image and a 1080x1800 preview on a 1080px
                        // screen: 0.6 > 0.5625, so the kept height is 720/1080*1800 = 1200, del =
                        // 80, and 40px go from the top and from the bottom.
                        if ((float) cameraViewFull.getWidth() / cameraViewFull.getHeight() > (float) bitmap.getWidth() / bitmap.getHeight()) {
                            float height = (float) bitmap.getWidth() / dm.widthPixels * cameraViewFull.getHeight();
                            int del = (int) (bitmap.getHeight() - height);
                            dst = cropBitmap(bitmap, 0, del / 2, bitmap.getWidth(), bitmap.getHeight() - del, true);
                        } else {
                            // Here the sides are trimmed instead: a 720x1080 image in a 1080x1800
                            // preview keeps 1080/1800*1080 = 648px of width, with del = 72 and x =
                            // 36.
                            float width = (float) bitmap.getHeight() / cameraViewFull.getHeight() * cameraViewFull.getWidth();
                            int del = (int) (bitmap.getWidth() - width);
                            dst = cropBitmap(bitmap, del / 2, 0, bitmap.getWidth() - del, bitmap.getHeight(), true);
                        }
                        bitmapTemp = dst;
                        // View changes are posted to the UI thread because process runs outside
                        // it.
                        runOnUiThread(() -> {
                            imageView.setVisibility(View.VISIBLE);
                            llFinish.setVisibility(View.VISIBLE);
                            btnTake.setVisibility(View.GONE);
                            imageView.setImageBitmap(bitmapTemp);
                            cameraViewFull.setVisibility(View.INVISIBLE);
                        });
                        // Only dst is kept; the frame is released, and the source bitmap goes back
                        // to the Glide pool (the crop has put the rotated one there, unless it is dst).
                        frameLatest.release();
                        if (src != null && !src.isRecycled()) {
                            GlideBitmapPool.putBitmap(src);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪
     *
     * @param bitmap 原图
     * @return 裁剪后的图像
     */
    public Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, boolean isRecycled) {
        Log.d("crop", "cropBitmap before w : " + bitmap.getWidth());
        Log.d("crop", "cropBitmap before h : " + bitmap.getHeight());
        // Width and height are clamped so the region ends at the bitmap's edge: a 100px-wide
        // bitmap with x 30 and width 80 yields width 70.
        Bitmap result = Bitmap.createBitmap(bitmap, x, y,
                x + width > bitmap.getWidth() ? bitmap.getWidth() - x : width,
                y + height > bitmap.getHeight() ? bitmap.getHeight() - y : height);
        Log.d("crop", "cropBitmap after w : " + result.getWidth());
        Log.d("crop", "cropBitmap after h : " + result.getHeight());
        // createBitmap can return the source itself when the region covers it all, so the source
        // goes to the pool only when it differs from the result.
        if (isRecycled && bitmap != null && !bitmap.equals(result) && !bitmap.isRecycled()) {
            GlideBitmapPool.putBitmap(bitmap);
        }
        return result;
    }

    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 gives
        // 26.75, so 26.
        return (int) (dpValue * scale + 0.5f);
    }

    public int px2dp(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // The result is rounded the same way: 1920px at density 3 gives 640dp.
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged upload keeps its callbacks from touching a destroyed activity.
        OkHttpUtils.getInstance().cancelTag("uploadPic");
        // Disabling the listener stops orientation callbacks once the activity is gone.
        mScreenOrientationEventListener.disable();
    }
}
