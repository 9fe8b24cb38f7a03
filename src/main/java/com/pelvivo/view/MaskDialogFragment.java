/*
 * Shows a full-screen overlay of guide images with a transparent background and no dimming. The
 * user taps through the images, and after the last tap a flag is stored in MySharedPreferences and
 * the fragment closes.
 */
package com.pelvivo.view;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;

/**
 * 显示手势引导的DialogFragment
 *
 */
public class MaskDialogFragment extends DialogFragment implements View.OnClickListener {
    ImageView imageView;
    /**
     * Index of the next entry in imageIds to show. Starting at 1 means the first tap shows mask_2,
     * and a tap made when it has reached 4 ends the guide.
     */
    int index = 1;
    int[] imageIds = new int[]{
            R.drawable.mask_3,
            R.drawable.mask_2,
            R.drawable.mask_1,
            R.drawable.mask_0
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,R.style.MaskDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated image view is the only click target, so a tap anywhere on it advances the
        // guide.
        View view = inflater.inflate(R.layout.dialog_mask, container);
        imageView = (ImageView) view.findViewById(R.id.image_mask);
        imageView.setOnClickListener(this);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        android.view.WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        // A dim amount of zero keeps the screen behind fully visible. The window is then stretched
        // to fill its parent in both directions.
        params.dimAmount = 0f;// 设置背景透明度
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        getDialog().getWindow().setAttributes(params);

    }

    @Override
    public void onClick(View v) {
        ImageView imageView = (ImageView) v;
        // Trace: taps one to three show mask_2, mask_1 and mask_0 and raise index to 4. The fourth
        // tap saves the flag and dismisses without changing the image.
        if (index==4){
            MySharedPreferences mySharedPreferences = MySharedPreferences.getInstance(getActivity());
            mySharedPreferences.saveMask(true);
            dismiss();
            return;
        }
        imageView.setImageResource(imageIds[index]);
        index++;
    }
}
