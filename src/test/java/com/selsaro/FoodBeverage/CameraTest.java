/*
 * Drives the camera screen and the picture dialog end to end, starting from the page's bridge
 * calls. The camera's part is played by handing frames and picture results straight to the
 * listeners that CameraView keeps in private fields. The first test follows capture, retake,
 * confirm and upload through to the page call. The second follows the dialog's capture, saved
 * file, toast, retake and close.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsatro.beldavio.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CameraTest extends AppTestBase {

    /** Plays the camera: hands one NV21 frame to the processors the activity registered. */
    private static void deliverFrame(CameraView camera) {
        ByteBufferFrameManager frames = new ByteBufferFrameManager(1, null);
        // setUp must come before getFrame. A 64x48 NV21 buffer needs 64*48*3/2 = 4608 bytes: the Y
        // plane plus half-size chroma.
        frames.setUp(ImageFormat.NV21, new Size(64, 48), new Angles());
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        // Every byte is 120, so every pixel converts to the same colour.
        Arrays.fill(nv21, (byte) 120);
        List<FrameProcessor> processors = ReflectionHelpers.getField(camera, "mFrameProcessors");
        // Iterates over a copy, so a processor that removes itself during process cannot disturb
        // the loop.
        for (FrameProcessor processor : processors.toArray(new FrameProcessor[0])) {
            processor.process(frames.getFrame(nv21, 1));
        }
    }

    @Test
    public void photoIsTakenCroppedUploadedAndItsAddressReachesThePage() throws Exception {
        // The upload answers with code 100 and a relative path, which should reach the page
        // prefixed with the images host.
        responses.put("/uploadForKindeditor.php", new MockResponse().setBody("{\"code\":100,\"data\":\"/up/1.png\"}"));
        MainActivity main = startMain(false);
        page(main).takePhoto(20, 150);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer has to exist before setup, so the activity has a sensor on which to
        // register its single listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity camera = controller.get();
        assertEquals(1, sensors.getListeners().size());
        View crop = camera.findViewById(R.id.fl_crop);
        // The crop frame is 150dp high and as wide as the screen minus a 20dp margin on each side,
        // matching the values passed to takePhoto.
        assertEquals(camera.dp2px(150), crop.getLayoutParams().height);
        assertEquals(camera.getResources().getDisplayMetrics().widthPixels - 2 * camera.dp2px(20), crop.getLayoutParams().width);

        CameraView view = camera.findViewById(R.id.camera_view_full);
        // A press of take consumes the next delivered frame; after it the preview and finish bar
        // show and the camera view hides.
        camera.findViewById(R.id.btn_take).performClick();
        deliverFrame(view);
        ImageView preview = camera.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_finish).getVisibility());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // A further frame arriving after capture is delivered as well, and the retake below still
        // has to work after it.
        deliverFrame(view);

        camera.findViewById(R.id.btn_retake).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_take).getVisibility());
        camera.findViewById(R.id.btn_take).performClick();
        deliverFrame(view);

        camera.findViewById(R.id.btn_confirm).performClick();
        // Confirming uploads the crop and ends with a page call carrying the full image address;
        // the screen then finishes.
        awaitPageCall("onMessageEvent(\"CameraActivity.confirm\",\"https://images.example/up/1.png\")");
        assertTrue(camera.isFinishing());
        // The upload is picked out by its request line from every request the servers recorded.
        RecordedRequest upload = requests.stream().filter(r -> r.getRequestLine().contains("upload")).findFirst().get();
        String form = URLDecoder.decode(upload.getBody().readUtf8(), "UTF-8");
        // The form is URL-decoded before its fixed fields and PNG data-URL prefix are checked;
        // everything after the first comma must decode to a bitmap.
        assertTrue(form, form.startsWith("from=APP_ID_PLACEHOLDER&scope=app_qrcode&stream=data:image/png;base64,"));
        assertNotNull(Base64BitmapUtil.base64ToBitmap(form.substring(form.indexOf(',') + 1)));
        // Closing the screen stops its orientation listener.
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void pictureDialogSavesPreviewsRetakesAndCloses() throws Exception {
        MainActivity main = startMain(false);
        page(main).takePic();
        View v = dialogView(main, "takePic");
        Button btn1 = v.findViewById(R.id.btn1);
        CameraView camera = v.findViewById(R.id.camera_view);
        // btn1 starts with the take-photo label 拍照 and changes to 重拍 after a capture.
        assertEquals("拍照", btn1.getText().toString());
        btn1.performClick();

        // PictureResult has no public constructor, so both the Stub and the result are built by
        // reflection, with a 40x30 JPEG as the data.
        PictureResult.Stub stub = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        stub.data = jpeg.toByteArray();
        PictureResult result = ReflectionHelpers.callConstructor(PictureResult.class, ClassParameter.from(PictureResult.Stub.class, stub));
        // Every CameraListener the view holds receives the result, just as a real capture would
        // deliver it.
        List<CameraListener> listeners = ReflectionHelpers.getField(camera, "mListeners");
        for (CameraListener listener : listeners) {
            listener.onPictureTaken(result);
        }
        // Each wait idles the main looper until the dialog has applied the result.
        await(() -> "重拍".contentEquals(btn1.getText()));
        ImageView preview = v.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        await(() -> preview.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, camera.getVisibility());
        // Exactly one file must exist under the app's pic folder on external storage, holding the
        // JPEG bytes unchanged.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evsatro.beldavio/pic").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(stub.data, Files.readAllBytes(saved[0].toPath()));

        v.findViewById(R.id.btn2).performClick();
        // btn2 reports the saved file's path in a toast.
        assertEquals(saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        // Pressing btn1 again, now acting as retake, shows the camera and restores the take label.
        btn1.performClick();
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals("拍照", btn1.getText().toString());
        // Clicking view_empty dismisses the dialog, and the wait confirms its fragment is gone.
        v.findViewById(R.id.view_empty).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("takePic") == null);
    }
}
