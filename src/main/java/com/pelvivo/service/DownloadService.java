/*
 * Downloads an update APK in the background and reports progress in a notification. It then hands
 * the file to the system installer if its signing certificates match the running app's. onCreate
 * picks the URL (a saved one overrides the built-in default), builds the target path and the
 * notification, and starts a worker thread. The thread reads the stream and posts messages to
 * mHandler: what=1 carries a percentage, and what=0 marks end of stream. The handler updates the
 * notification and, on completion, installs the file and stops the service.
 */
package com.pelvivo.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvivo.manage.SKNotificationManager;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class DownloadService extends Service {
	private String tag = "DownloadService";
	/**
	 * One id is reused, so each progress update replaces the same notification instead of adding a
	 * new one.
	 */
	private  final int NOTIFY_ID = 6;
	Notification notification;
	private NotificationManager mNotificationManager;

	private String apkUrl = "http://file.updates.example/Tempatch.apk";
	private final String savePath = Environment.getExternalStorageDirectory() + "/";

	private String saveFileName = "  ";

	private int progress;

	/**
	 * Set by the worker at end of stream; startDownload resets it before each run.
	 */
	private boolean canceled;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.e(tag,"hehe onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onCreate() {
		super.onCreate();

		Log.e(tag,"hehe onCreate ");
		String savedApkUrl = MySharedPreferences.getInstance(this).getAPKUrl();
		// An empty or missing saved URL keeps the default.
		if (savedApkUrl != null && !savedApkUrl.equals("")) {
			apkUrl = savedApkUrl;
		}

		// The file is named after the app label, for example a label of Foo gives <external
		// root>/Foo.apk. An existing file of that name is overwritten by the download.
		saveFileName = savePath + getString(R.string.app_name) + ".apk";
		Log.e(tag, "DownloadService onCreate");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// API 26+ needs a channel before posting; the package name doubles as the channel id.
		if(Build.VERSION.SDK_INT >= 26){
			NotificationChannel mChannel = new NotificationChannel(getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(mChannel);
			notification = new Notification.Builder(this,getPackageName())
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setVibrate(new long[]{0})
					.setContentTitle(getString(R.string.app_name)+getText(R.string.downloading))//必填
					.setCustomContentView( new RemoteViews(getPackageName(), R.layout.notification_download))
					.setSmallIcon(R.drawable.ech_ic_launcher)//必填
					.setWhen(System.currentTimeMillis()).build();
		}else{
			notification = new Notification(R.drawable.ech_ic_launcher, getString(R.string.app_name)+getText(R.string.downloading), System.currentTimeMillis());
			notification.defaults = 8;
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_download);
			notification.contentView=contentView;
		}

		mNotificationManager.notify(NOTIFY_ID, notification);
		// 开始下载
		startDownload();

	}

	private void startDownload() {
		canceled = false;
		new Thread(downloadRunnable).start();
	}

	/**
	 * Created while the service is constructed on the main thread, so messages from the worker
	 * thread are handled there, where notifications and startActivity can be called.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					SKNotificationManager.showNotification(DownloadService.this,
							getText(R.string.download_complete).toString(),
							getText(R.string.download_complete).toString(),
							12,
							true, 103);
					installApk();
					stopSelf();
					break;
				case 1:
					// Below 100, the custom view's text and bar are updated and the same id is
					// re-posted. At 100 or more, the completion notice is shown and the service
					// stops.
					int rate = msg.arg1;
					if (rate < 100) {
						RemoteViews contentview = notification.contentView;
						contentview.setTextViewText(R.id.tv_progress, rate + "%");
						contentview.setProgressBar(R.id.progressbar, 100, rate, false);
						mNotificationManager.notify(NOTIFY_ID, notification);
					} else {
						SKNotificationManager.showNotification(DownloadService.this,
								getText(R.string.download_complete).toString(),
								getText(R.string.download_complete).toString(),
								12,
								true, 103);
						stopSelf();//停掉服务自身
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Last percentage actually sent, used to throttle updates.
	 */
	private int lastRate = 0;
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				Log.e(tag, "hehe apkUrl:" + apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// Content length from the response header, used as the 100% base.
				int length = conn.getContentLength();
				InputStream ins = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String apkFile = saveFileName;
				File apk = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(apk);
				int count = 0;
				byte[] buffer = new byte[1024];
				while (true) {
					int numread = ins.read(buffer);
					count += numread;
					// Percent of bytes read so far: 512,000 of 2,048,000 bytes gives
					// (512000/2048000)*100 = 25.
					progress = (int) (((float) count / length) * 100);
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = progress;
					// Only a rise of at least one point is posted, so a large file sends about a
					// hundred updates instead of one per 1 KB buffer.
					if (progress >= lastRate + 1) {
						mHandler.sendMessage(msg);
						lastRate = progress;
					}
					// read returns -1 at end of stream, which sends the completion message and
					// exits the loop before any write with a negative length.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(0);
						canceled = true;
						break;
					}
					fos.write(buffer, 0, numread);
					if (canceled) {
						break;
					}
				}
				fos.close();
				ins.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Does nothing if the file is missing; a file whose signatures differ is deleted instead of
	 * installed.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!hasMatchingSignature(apkfile)) {
			Log.e(tag, "downloaded apk signature does not match");
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The file is exposed through the app's FileProvider authority (package name +
		// ".fileprovider") with read permission granted, since newer Android versions reject raw
		// file URIs passed to other apps.
		i.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkfile), "application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * Reads the signing certificates from both the archive and the installed package, and requires
	 * the arrays to be equal element by element, in the same order and count. An unreadable
	 * archive, an archive with no signatures, or a failed lookup of the own package all return
	 * false.
	 */
	private boolean hasMatchingSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return current.signatures != null && Arrays.equals(archive.signatures, current.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
