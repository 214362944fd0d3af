/*
 * A full-screen, transparent DialogFragment for taking one photo with CameraView. The camera
 * preview is bound to the view lifecycle. Button btn1 takes a snapshot, and the listener added in
 * setEvent saves it as a timestamped JPEG under picPath. It then shows the saved image with Glide
 * in place of the preview and turns btn1 into a retake button. Retake clears fileCur and calls
 * setClick again to restore the first state. fileCur is the state shared by these paths, and btn2
 * toasts its path. Tapping viewEmpty dismisses the dialog.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.evsatro.beldavio.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;

import java.io.File;

public class TakePicDialog  extends DialogFragment {

    private Activity mActivity;

    private View view;
    private Button btn1,btn2;

    private ImageView imageView;

    private CameraView cameraView;

    private File fileCur;
    /**
     * The directory is built from the external storage root and is created in onCreateView before
     * any picture can be saved.
     */
    private final String picPath = Environment.getExternalStorageDirectory()
            + "/Android/data/" + "com.evsatro.beldavio" + "/pic/";

    private View viewEmpty;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast requires the host to be an Activity. mActivity is later used for Toast and
        // Glide.
        this.mActivity = (Activity) context;

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.dialog_take_pic, container, false);

        Window window = this.getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);//这一句设置对话框窗口的背景是透明的
        //这一句是让DecorView填充整个窗口，DecorView是所有控件的父布局，包括actionBar，输入密码的键盘什么的，全部都是它的子布局
        window.getDecorView().setPadding(0, 0, 0, 0);
        //获取窗口的布局参数
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置宽
        attr.height = ViewGroup.LayoutParams.MATCH_PARENT;//设置高
        window.setAttributes(attr);
        window.setDimAmount(0f);//设置背景黑暗程度


        cameraView = view.findViewById(R.id.camera_view);
        // Binding the camera to the view lifecycle lets it open and close together with this
        // fragment's view.
        cameraView.setLifecycleOwner(getViewLifecycleOwner());
        imageView = view.findViewById(R.id.image_view);

        btn1 = view.findViewById(R.id.btn1);
        btn2 = view.findViewById(R.id.btn2);
        viewEmpty = view.findViewById(R.id.view_empty);

        //设置cameraView高度
        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
        // 80 dp becomes pixels through dp2px. For example, at density 2.0 it gives 160.
        layoutParams.height = dp2px(80.0f);
        cameraView.setLayoutParams(layoutParams);

        //设置imageView高度
        ViewGroup.LayoutParams layoutParams1 = imageView.getLayoutParams();
        layoutParams1.height = dp2px(80.0f);
        imageView.setLayoutParams(layoutParams1);
        imageView.setVisibility(View.GONE);//开始时图片显示为gone

        //设置点击事件
        setClick();

        setEvent();

        //设置路径
        File fileTem = new File(picPath);
        if(!fileTem.exists()){
            // The result of mkdirs is ignored. If the directory cannot be made, saving the picture
            // will fail later.
            fileTem.mkdirs();
        }

        return view;
    }

    private void setClick(){

        // setClick is also called from the retake listener, so it resets the label and the
        // take-photo listener each time.
        btn1.setText("拍照");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A snapshot is taken from the preview, and the result arrives in onPictureTaken
                // from setEvent.
                cameraView.takePictureSnapshot();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fileCur is null before the first picture and right after a retake, so btn2 does
                // nothing then.
                if(fileCur == null){
                    return;
                }
                Toast.makeText(mActivity, fileCur.getPath(), Toast.LENGTH_SHORT).show();
            }
        });

        viewEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TakePicDialog.this.dismiss();
            }
        });

    }

    private void setEvent(){
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // The current time in milliseconds makes each file name distinct, so earlier
                // pictures are kept and not overwritten.
                result.toFile(new File(picPath + System.currentTimeMillis() + ".jpg"), new FileCallback() {
                    @Override
                    public void onFileReady(@Nullable File file) {
                        // The annotation allows null here, and in that case btn2 stays silent.
                        fileCur = file;
                        imageView.setVisibility(View.VISIBLE);
                        cameraView.setVisibility(View.INVISIBLE);
                        Glide.with(mActivity).load(file).asBitmap().into(imageView);

                        btn1.setText("重拍");
                        // The take-photo listener is replaced with a retake listener. Retake
                        // restores the preview and drops fileCur, but does not delete the saved
                        // file.
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cameraView.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                                fileCur = null;

                                setClick();
                            }
                        });
                    }
                });
            }
        });
    }

    public int dp2px(float value) {
        float v = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 80 × 1.5 = 120.0
        // becomes 120.5, which becomes 120.
        return (int) (v * value + 0.5f);
    }

}
