/*
 * Sends the user's feedback text by email. CommitAction fills an SMailSender with the configured
 * recipient, a feedback subject and the text, then runs it on one thread while a second thread
 * watches its state. When the sender reports state 4, the watcher posts message 1 to a main-thread
 * Handler, which swaps the progress dialog for a dialog whose OK button closes the screen. The
 * threads share mail, mRealState and mPreState, and both state fields are reset to 0 before each
 * send.
 */
package com.pelvivo.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;

public class FeedBackActivity extends BaseActivity {
    /**
     * Sender for the current submission, replaced on each CommitAction and read by the watcher
     * thread.
     */
    SMailSender mail;
    EditText edt_msg;
    /**
     * mRealState is the state most recently read from the sender, and mPreState the last one the
     * watcher recorded; a difference between them is what the watcher acts on.
     */
    private int mRealState;
    private int mPreState;
    private Thread thread_mail;
    MyProgressDialog progressDialog;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        edt_msg = (EditText)findViewById(R.id.edt_msg);
    }

    public void backAction(View view){
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    public void CommitAction(View view){
        // The progress dialog is shown before the text is checked, so the empty-text branch has to
        // dismiss it again.
        progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getText(R.string.commiting));
        progressDialog.show();
        String to = MyConfig.MAIL;
        String subject = getResources().getString(R.string.feedback).toString();
        String content = edt_msg.getText().toString();
        // Only an exactly empty text is refused; a single space passes and is sent.
        if(content.equals("")){
            showCancelDialog(getString(R.string.no_content).toString());
            progressDialog.dismiss();
            return;
        }
        mail = new SMailSender();
        // the account it sends from is set, as the server is, by the mail.smtp.* system properties
        mail.setAuthor(System.getProperty("mail.smtp.user", ""), System.getProperty("mail.smtp.password", ""));
        mail.setShowName("Feedback");
        //设置收件人邮箱，主题，和内容
        mail.setTo(to);//设置收件人
        mail.setSubject(subject);//设置主题
        mail.setContent(content);//设置内容
        //启动线程的状态改变
        mPreState = 0;
        mRealState = 0;
        // The sender runs on its own thread and the watcher on another, so neither the send nor
        // the polling blocks the main thread.
        thread_mail = new Thread(mail);
        new Thread(mailStateWatcher).start();
        thread_mail.start();
    }
    // polls the mail sender's state; state 4 means the mail has been sent
    Runnable mailStateWatcher = new Runnable() {
        @Override
        public void run() {
            while(true){
                try {
                    Thread.sleep(100);
                    mRealState = mail.getMailState();
                    // States 1 to 3 are only recorded, so the same state is not handled twice.
                    // Only state 4 posts message 1 and ends the loop; for example, a sequence 1,
                    // 2, 4 ends the watcher on its third change.
                    if(mRealState != mPreState){
                        if(1==mRealState){
                            mPreState = mRealState;
                        }
                        if(2==mRealState){
                            mPreState = mRealState;
                        }
                        if(3==mRealState){
                            mPreState = mRealState;
                        }
                        if(4==mRealState){
                            mPreState = mRealState;
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    int i = 0;
    /**
     * Created on the main thread during field initialisation, so handleMessage runs there and may
     * show and dismiss dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    if (isFinishing() || isDestroyed()) { // the user left while it was sent: no dialogs on a closed screen
                        break;
                    }
                    progressDialog.dismiss();
                    showCancelDialog(getString(R.string.commit_success));
                    break;

            }
        }
    };
    void showSuccessDialog(String s){
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setContent(s);
        myDialog.getLeftButton().setText(getText(R.string.ok));
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }
    /**
     * The OK button both dismisses and closes the screen; this dialog is used for the empty-text
     * warning and the success message alike.
     */
    void showCancelDialog(String s){
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(s);
        dialog.getLeftButton().setText(getText(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            }
        });
        dialog.show();
    }
}
