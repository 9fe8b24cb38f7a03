/*
 * Runs the About screen: it shows the installed version name and answers the screen's click
 * handlers, which open three info screens, check for an update, clear Glide's image caches and log
 * out. The update check fetches a plain-text version number on a worker thread and compares it
 * with the installed version code. If newer, it offers a dialog that stores the APK address and
 * starts DownloadService. Logout is confirmed through a dialog and posts the saved token to the
 * loginout endpoint; whatever the reply or failure, it then marks the user logged out, opens
 * LoginActivity, broadcasts MainActivity.EXIT and closes this screen. Messages go through a custom
 * toast that replaces the previous one.
 */
package com.pelvivo.usercenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.service.DownloadService;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.MainActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    /**
     * Shared application object; a successful logout reply calls remove on each entry of its
     * swDevicesList.
     */
    HBApplication   application;
    TextView        tv_version;
    MySharedPreferences  mySharedPreferences;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next; null until the
     * first message.
     */
    Toast toast  = null;
    /**
     * Address of the plain-text file holding the newest version code, read by checkUpdate; copied
     * from MyConfig when the activity is constructed.
     */
    private String downloadUrlString = MyConfig.downloadUrlString;
    String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        application =(HBApplication)getApplication();
        init();
    }

    private void init() {
        tv_version = (TextView)findViewById(R.id.tv_version);
        // Label text is the version string resource followed directly by the installed version
        // name.
        tv_version.setText(getResources().getString(R.string.version)+ Util.getAppVersionName(this));


    }
    /**
     * Closes the screen with the enter_left / exit_right animation pair.
     */
    public void backAction(View v) {
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }
    /**
     * Opens CompanyProfileActivity on top of this screen, which stays in the back stack.
     */
    public void CompanyProfile(View v) {
        Intent intent = new Intent(this,CompanyProfileActivity.class);
        startActivity(intent);
    }
    public void Privacy(View v) {
        Intent intent = new Intent(this,PrivacyActivity.class);
        startActivity(intent);
    }
    public void TermofUse(View v) {
        Intent intent = new Intent(this,TermofUseActivity.class);
        startActivity(intent);
    }
    /**
     * Connectivity is checked first, so checkUpdate only runs when a network is present; otherwise
     * the no_network toast is shown.
     */
    public void UpdateAction(View v){
        if (!Util.hasNetwork(AboutActivity.this)) {
            showToast(getText(R.string.no_network).toString());

        } else {
            checkUpdate();
        }
    }
    public void ClearAction(View v){
        // Glide requires disk cache clearing off the main thread, hence the worker, while
        // clearMemory below must run on the main thread. The toast appears at once, before the
        // disk clearing has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(AboutActivity.this).clearDiskCache();
            }
        }).start();
        Glide.get(this).clearMemory();
        showToast(getText(R.string.clear_all_over).toString());
    }
    public void ExitAction(View v){
        // Offline, logout is refused up front, so the confirmation dialog only appears when the
        // loginout request can be sent.
        if (!Util.hasNetwork(AboutActivity.this)) {
            showToast(getString(R.string.no_network).toString());
            return;
        }
        showExitDialog(getString(R.string.exit_sure).toString());
    }
    /**
     * Builds a toast from the toastshow layout, centred vertically and stretched across the width.
     * setDuration gets the raw value 1500 rather than one of Toast's LENGTH constants, which is
     * why the WrongConstant lint check is suppressed.
     */
    @SuppressLint("WrongConstant")
    void showToast(String s){
        // Cancelling the previous toast keeps quick successive messages from waiting behind one
        // another.
        if (toast != null) {
            toast.cancel();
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
     * Shows a progress dialog, then posts the saved token to appmember/loginout; both callbacks
     * dismiss the progress dialog first.
     */
    void logout() {
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getString(R.string.getting).toString());
        progressDialog.show();
        SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
        selletixHttpProgram.add("token",mySharedPreferences.getToken());
        SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP+"appmember/loginout");
        selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
            @Override
            public void onResponse(String result) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String message = jsonObject.getString("message");
                    int status = jsonObject.getInt("status");
                    // Only a 200 status also calls remove on every entry of swDevicesList. Any
                    // other status, a reply that is not valid JSON and a network failure all take
                    // the same local logout path without it.
                    if(status == 200){
                      if(application.swDevicesList !=null && application.swDevicesList.size()>0){
                          for(int i= 0 ;i<application.swDevicesList.size();i++){
                              application.swDevicesList.get(i).remove();
                          }
                      }
                      // Local logout: clear the logged-in flag, open LoginActivity, tell
                      // MainActivity to exit through the EXIT broadcast and close this screen.
                      mySharedPreferences.saveIsLogined(false);
                      Intent intent = new Intent(AboutActivity.this,LoginActivity.class);
                      startActivity(intent);
                      sendBroadcast(new Intent(MainActivity.EXIT));
                      finish();
                    }else {
                        mySharedPreferences.saveIsLogined(false);
                        Intent intent = new Intent(AboutActivity.this,LoginActivity.class);
                        startActivity(intent);
                        sendBroadcast(new Intent(MainActivity.EXIT));
                        finish();
                    }

                }catch (JSONException e){
                    mySharedPreferences.saveIsLogined(false);
                    Intent intent = new Intent(AboutActivity.this,LoginActivity.class);
                    startActivity(intent);
                    sendBroadcast(new Intent(MainActivity.EXIT));
                    finish();

                }
            }

            @Override
            public void onFailure(String code, IOException ioException) {
                progressDialog.dismiss();
                mySharedPreferences.saveIsLogined(false);
                Intent intent = new Intent(AboutActivity.this,LoginActivity.class);
                startActivity(intent);
                sendBroadcast(new Intent(MainActivity.EXIT));
                finish();
            }
        });
    }
    /**
     * Two-button confirmation: the left button only dismisses, while the right button dismisses
     * and then starts logout.
     */
    void showExitDialog(String s){
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(getText(R.string.content));
        myDialog.setContent(s);
        myDialog.getLeftButton().setText(getString(R.string.cancel));
        myDialog.getRighrButton().setText(getString(R.string.ok));
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
       myDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               myDialog.dismiss();
               logout();
           }
       });
       myDialog.show();
    }
    /**
     * Network work runs on a new thread. Looper.prepare gives that thread a message queue so the
     * toast or dialog created on it can be shown, and Looper.loop at the end keeps the thread
     * serving them; loop blocks, so the thread does not end there.
     */
    private void checkUpdate(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    URL url = new URL(downloadUrlString);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    String versionText = inputStream2String(is);
                    // The reply must be a bare integer. For example, a body of "15\n" trims to 15:
                    // with an installed version code of 14 the update dialog appears, and with 15
                    // or higher the latest_version toast appears.
                    int versionBig  = Integer.valueOf(versionText.trim());
                    Log.e("", "download str:" + versionText);
                    if (versionBig > Util.getAppVersionCode(AboutActivity.this)) {
                        showUpdateDialog();
                    } else {
                        showToast(getText(R.string.latest_version).toString());
                    }

                } catch (MalformedURLException e) {
                    Log.e("", "hehe 11111111111");
                    return;
                } catch (IOException | NumberFormatException e) {
                    Log.e("", "hehe 33333333333");
                    return;
                }
                Looper.loop();

            }
        }).start();
    }

    /**
     * Reads 4096-byte blocks until read returns -1, decoding each block with the platform default
     * charset and appending it to the result.
     */
    public String inputStream2String(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }
    /**
     * Confirming stores MyConfig.apkUrlString in preferences before DownloadService is started;
     * cancelling only dismisses the dialog.
     */
    public void showUpdateDialog() {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setContent(R.string.soft_update_info);
        myDialog.setLeftButtonText(R.string.cancel);
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        myDialog.setRightButtonText(R.string.ok);
        myDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
                MySharedPreferences.getInstance(AboutActivity.this).saveAPKUrl(MyConfig.apkUrlString);
                Intent intent = new Intent(AboutActivity.this, DownloadService.class);
                startService(intent);
            }
        });
        myDialog.show();
    }
}
