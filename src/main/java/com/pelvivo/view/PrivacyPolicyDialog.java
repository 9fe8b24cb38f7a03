/*
 * Asks the user to accept the privacy policy, with a link that opens the full policy screen.
 * Accepting stores the consent, may show a mask fragment, and closes the dialog. Declining
 * broadcasts MainActivity.EXIT and also closes it. Only the one-argument constructor builds and
 * wires the view, and it needs an Activity as its context; the other two only pass through to
 * Dialog.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.usercenter.PrivacyActivity;
import com.pelvivo.utils.MySharedPreferences;

public class  PrivacyPolicyDialog extends Dialog implements View.OnClickListener {

    private Button yes;
    private Button no;
    View view;
    Activity activity;

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.MyDialog);
        // The cast throws for a non-Activity context. The Activity is kept so showMask can use its
        // FragmentManager.
        activity= (Activity) context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_policy, null);
        setContentView(view);
        // Touching outside does not close the dialog, so the user has to pick a button.
        setCanceledOnTouchOutside(false);
        initView();

    }

    public PrivacyPolicyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public PrivacyPolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void initView() {
        yes =  view.findViewById(R.id.yes);
        no =  view.findViewById(R.id.no);
        // The link is looked up on the dialog itself. This works because setContentView ran
        // earlier in the constructor.
        findViewById(R.id.to_privacy_actitivy).setOnClickListener(this);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    /******
     * 点击监听
     */

    @Override
    public void onClick(View v) {
        MySharedPreferences cache = MySharedPreferences.getInstance(getContext());
        Intent intent;
        switch (v.getId()) {
            case R.id.to_privacy_actitivy:
                 intent = new Intent(getContext(), PrivacyActivity.class);
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            case R.id.yes:
                cache.savePrivacyPolicy(true);
                // Consent is saved before the mask check, and the dialog closes only after the
                // fragment has been asked to show.
                showMask();
                dismiss();
                break;
            case R.id.no:
                intent = new Intent(MainActivity.EXIT);
                getContext().sendBroadcast(intent);
                dismiss();
                break;
            default:
                break;
        }
    }

    public void showMask() {
        boolean mask=MySharedPreferences.getInstance(getContext()).getMask();
        // The mask fragment is shown only while the stored mask flag is false.
        if (!mask) {
            MaskDialogFragment maskDialogFragment=new MaskDialogFragment();
            maskDialogFragment.show(activity.getFragmentManager(),"maskDialogFragment");
        }
    }

}
