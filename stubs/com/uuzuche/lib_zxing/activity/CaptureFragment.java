// Stand-in for lib_zxing's com.uuzuche.lib_zxing.activity.CaptureFragment (the library is not served
// here). The camera is a device: this plain Fragment shows the layout set by CodeUtils.setFragmentArgs
// and, while resumed, decodes the frame handed to setCameraImage(Bitmap) (what the camera sees) with
// zxing core, then reports on the main thread: onAnalyzeSuccess(bitmap, text), or onAnalyzeFailed()
// when the frame holds no code. Each frame is decoded once.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Bitmap cameraImage;
    private static CaptureFragment resumedFragment;

    private CodeUtils.AnalyzeCallback analyzeCallback;

    /** Hands the camera a frame; it is decoded when (or as soon as) a CaptureFragment is resumed. */
    public static void setCameraImage(Bitmap image) {
        cameraImage = image;
        if (resumedFragment != null) {
            resumedFragment.decodeCameraImage();
        }
    }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int layoutId = args == null ? 0 : args.getInt(CodeUtils.LAYOUT_ID, 0);
        if (layoutId != 0) {
            return inflater.inflate(layoutId, container, false);
        }
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedFragment = this;
        decodeCameraImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (resumedFragment == this) {
            resumedFragment = null;
        }
    }

    private void decodeCameraImage() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap image = cameraImage;
                if (image == null || resumedFragment != CaptureFragment.this || analyzeCallback == null) {
                    return;
                }
                cameraImage = null;
                String result = CodeUtils.decode(image);
                if (result != null) {
                    analyzeCallback.onAnalyzeSuccess(image, result);
                } else {
                    analyzeCallback.onAnalyzeFailed();
                }
            }
        });
    }
}
