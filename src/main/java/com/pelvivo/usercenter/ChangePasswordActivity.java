/*
 * Lets a logged-in user change their password. Three fields are checked in order, and only when
 * every check passes are the old and new passwords MD5-hashed and posted with the saved token to
 * the updatePassword endpoint. The reply's status picks one of three messages, shown in a dialog
 * whose OK button closes the screen. A checkbox toggles whether the old and new password fields
 * show their text, and input problems appear as a custom toast that replaces the previous one.
 */
package com.pelvivo.usercenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MD5Util;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * Last toast shown, so showToast can cancel it before showing a new one; null until the first
     * message.
     */
    Toast toast = null;
    EditText et_password ;
    EditText et_new_pwd ;
    EditText et_again_password;
    MySharedPreferences mySharedPreferences;
    CheckBox checkbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        mySharedPreferences = MySharedPreferences.getInstance(ChangePasswordActivity.this);
        init();
    }

    void init(){
        et_password = (EditText)findViewById(R.id.et_password);
        et_new_pwd = (EditText)findViewById(R.id.et_new_pwd);
        et_again_password = (EditText)findViewById(R.id.et_again_password);
        checkbox = (CheckBox) findViewById(R.id.checkbox);
        // Checked shows the old and new passwords as plain text; unchecked masks them again. The
        // repeat field's transformation is not touched here.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (checkbox.isChecked()) {
                    et_password
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                    et_new_pwd
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());

                } else {
                    et_password
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                    et_new_pwd
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                }
            }
        });

    }
   /**
    * Closes the screen with the enter_left / exit_right animation pair.
    */
   public void backAction(View v){
       finish();
       overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
   }
   /**
    * Checks run in a fixed order and stop at the first failure, each with its own toast: network;
    * old password present and at least 6 characters; new password present and at least 6; repeat
    * present; repeat equal to new; new different from old.
    */
   public void changepwdAction(View v){
       if (!Util.hasNetwork(ChangePasswordActivity.this)) {
           showToast(getResources().getString(R.string.no_network).toString());
           return;
       }
       if (TextUtils.isEmpty(et_password.getText())){
           showToast(getResources().getString(R.string.import_old).toString());
           return;
       }
       // Length counts characters: "abc12" has 5 and is rejected, while "abc123" has 6 and passes.
       if(et_password.getText().toString().length() < 6){
           showToast(getResources().getString(R.string.pwd_short).toString());
           return;
       }
       if (TextUtils.isEmpty(et_new_pwd.getText())){
           showToast(getResources().getString(R.string.import_new).toString());
           return;
       }
       if(et_new_pwd.getText().toString().length() < 6){
           showToast(getResources().getString(R.string.pwd_short).toString());
           return;
       }
       if (TextUtils.isEmpty(et_again_password.getText())){
           showToast(getResources().getString(R.string.again_pwd).toString());
           return;
       }

       // The repeat must match the new password exactly, character for character and case
       // included.
       if(!et_new_pwd.getText().toString().equals(et_again_password.getText().toString())){
           showToast(getResources().getString(R.string.pwd_un_same).toString());
           return;
       }
       // The comparison is exact and case-sensitive, so "Secret1" as old and "secret1" as new
       // count as different and pass.
       if(et_password.getText().toString().equals(et_new_pwd.getText().toString())){
           showToast(getResources().getString(R.string.pwd_new_same_old).toString());

           return;
       }
       final MyProgressDialog progressDialog = new MyProgressDialog(ChangePasswordActivity.this);
       progressDialog.setContent(getText(R.string.saving));
       progressDialog.show();
       SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
       selletixHttpProgram.add("token",mySharedPreferences.getToken());
       // Both passwords are sent as MD5 hashes of the typed text; the server compares the old one
       // against its stored value.
       selletixHttpProgram.add("oldPassword",MD5Util.md5(et_password.getText().toString()));
       selletixHttpProgram.add("newPassword",MD5Util.md5(et_new_pwd.getText().toString()));
       SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP+"appmember/updatePassword");
       selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
           @Override
           public void onResponse(String result) {
               progressDialog.dismiss();
               Log.e("tag","reString:"+result);
               try {
                   JSONObject jsonObject = new JSONObject(result);
                   int  status = jsonObject.getInt("status");
                   // Status 200 means saved, and 102 means the old password did not match. Any
                   // other status, unparseable JSON or a failed request shows save_fail.
                   if(status == 200){

                       showResultDialog(getText(R.string.save_success).toString());
                   }else if(status == 102){

                       showResultDialog(getText(R.string.old_pwd_wrong).toString());

                   }else {
                       showResultDialog(getText(R.string.save_fail).toString());
                   }
               }catch (JSONException e){
                   showResultDialog(getText(R.string.save_fail).toString());

               }
           }

           @Override
           public void onFailure(String code, IOException ioException) {
               progressDialog.dismiss();

               showResultDialog(getText(R.string.save_fail).toString());
           }
       });

   }
    /**
     * Same custom toast as elsewhere: the toastshow layout, centred and full width, with a raw
     * 1500 duration that triggers the suppressed lint check.
     */
    @SuppressLint("WrongConstant")
    void showToast(String s){
        if (this.toast != null) {
            this.toast.cancel();
        }
        LayoutInflater inflater = this.getLayoutInflater();//调用Activity的getLayoutInflater()
        View view = inflater.inflate(R.layout.toastshow, null); //加载layout下的布局
        TextView textView = view.findViewById(R.id.toastshow);
        textView.setText(s);
        toast = new Toast(this);
        float density = getResources().getDisplayMetrics().density;
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(1500);
        toast.setView(view); //添加视图文件
        toast.show();
    }
    /**
     * Every outcome, failures included, goes through this dialog, and its OK button closes the
     * screen, so after any reply the user returns to the previous screen.
     */
    void showResultDialog(String s){
        final MyDialog myDialog = new MyDialog(ChangePasswordActivity.this);
        myDialog.setContent(s);
        myDialog.getLeftButton().setText(getText(R.string.ok));
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                finish();
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            }
        });
        myDialog.show();
    }
}
