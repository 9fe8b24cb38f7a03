/*
 * Settings screen that keeps the alarm options in MySharedPreferences and mirrors them to the
 * server. Toggles and bottom popups edit the high-temperature alert switch, the lost-device alert
 * switch, the alert threshold, the Celsius/Fahrenheit unit and the alert ring, and each confirmed
 * change is saved locally before uploadSetting posts the whole set. The popups share the buff*
 * fields and flag: the opener sets flag, valueChangeListener writes a buffer only when flag
 * matches, and itemsOnClick commits it on OK. UpdateUI reloads the buffers and labels from
 * preferences on create and on every resume. Other buttons open sub-screens, clear loss history,
 * or log out through showExitDialog and Exit.
 */
package com.pelvivo.smartech;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.login.LoginActivity;
import com.pelvivo.repeater.RPTInterfaceActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.usercenter.AboutActivity;
import com.pelvivo.usercenter.ChangePasswordActivity;
import com.pelvivo.usercenter.FAQsActivity;
import com.pelvivo.usercenter.FeedBackActivity;
import com.pelvivo.usercenter.FindQRActivity;
import com.pelvivo.usercenter.InstructionActivity;
import com.pelvivo.utils.MusicPlayer;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.SelectNameModePopupWindow;
import com.pelvivo.view.SelectRingPopupWindow;
import com.pelvivo.view.SelectTimePicPopupWindow;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 * 
 */
public class Activity_3 extends BaseActivity {

	// 温度设置相关
	TextView tv_temp; // 温度值
	ToggleButton btn_wain_check; // 高温提醒开关
	ToggleButton btn_down_check; // 找不到设备时是否通知开关
	TextView tv_metric; // 单位设置
	TextView tv_phone;

	/**
	 * Index matches the stored metric value: 0 is Celsius, 1 is Fahrenheit, so getMetric() indexes
	 * this array directly.
	 */
	String[] metrics; // 单位组

	/**
	 * Index matches buffRing: 0 is the default ring, 1 the emergency ring.
	 */
	String[] ring;
	TextView tv_metric_ring; // 铃声设置

	/**
	 * Filled by UpdateUI with the default-alert text for 38.0 °C and its Fahrenheit equivalent.
	 */
	String temp_C = "";
	String temp_F = "";

	MySharedPreferences mySharedPreferences; // 配置文件相关问题

	MusicPlayer musicPlayer; // 铃声播放

	ImageView image_photo;

	/**
	 * Holds swDevicesList, which Exit tears down after a successful logout.
	 */
	HBApplication application;
	/**
	 * 自定义PopupWindow
	 */
	SelectTimePicPopupWindow selectTimePicPopupWindow;
	SelectRingPopupWindow selectRingPopupWindow;
	SelectNameModePopupWindow selectNameModePopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_3);

		// Preferences and the player must exist before init and UpdateUI, which both read or use
		// them.
		mySharedPreferences = MySharedPreferences.getInstance(Activity_3.this);
		application = (HBApplication) getApplication();

		musicPlayer = new MusicPlayer(Activity_3.this);

		// 初始化控件
		init();
		// 设置UI
		UpdateUI();

	}

	/**
	 * 初始化控件
	 */
	void init() {
		// Built before UpdateUI runs, since UpdateUI indexes metrics with the stored unit.
		metrics = new String[] { getString(R.string.celsius), getString(R.string.fahrenheit) };
		ring = new String[] { getString(R.string.default_ring), getString(R.string.emergency) };

		image_photo = (ImageView) findViewById(R.id.image_photo);

		btn_wain_check = (ToggleButton) findViewById(R.id.tb_police_function);
		tv_temp = (TextView) findViewById(R.id.tv_temp);

		btn_down_check = (ToggleButton) findViewById(R.id.tb_police_fall);

		tv_metric = (TextView) findViewById(R.id.tv_metric);
		tv_metric_ring = (TextView) findViewById(R.id.tv_metric_ring);

		// 高温提醒
		btn_wain_check.setChecked(mySharedPreferences.getWainAction());
		// The listener is attached after setChecked, so restoring the saved state does not save or
		// upload anything.
		btn_wain_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle saves its own flag, then uploadSetting sends every setting, not just
				// this one.
				mySharedPreferences.saveWainAction(isChecked);
				uploadSetting();
			}
		});

		// 找不到设备时是否通知
		btn_down_check.setChecked(mySharedPreferences.getLostDeviceWainAction());
		btn_down_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mySharedPreferences.saveLostDeviceWainAction(isChecked);
				uploadSetting();
			}
		});
	}

	/**
	 * 用户须知
	 * 
	 * @param view
	 */
	public void instruction(View view) {
		Intent intent = new Intent(Activity_3.this, InstructionActivity.class);
		startActivity(intent);
	}

	/**
	 * 意见反馈
	 * 
	 * @param view
	 */
	public void FeedBackAction(View view) {
		if (!Util.hasNetwork(Activity_3.this)) {
			showToast(getString(R.string.no_network));
			return;
		}
		Intent intent = new Intent(Activity_3.this, FeedBackActivity.class);
		startActivity(intent);
	}

	/**
	 * 修改密码
	 * 
	 * @param view
	 */
	public void changeAction(View view) {
		Intent intent = new Intent(Activity_3.this, ChangePasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * 退出
	 * 
	 * @param view
	 */
	public void ExitAction(View view) {
		if (!Util.hasNetwork(Activity_3.this)) {
			showToast(getString(R.string.no_network));
			return;
		}
		showExitDialog(getString(R.string.exit_sure));
	}

	/**
	 * 遗失记录
	 * 
	 * @param view
	 */
	public void findQr(View view) {
		Intent intent = new Intent(Activity_3.this, FindQRActivity.class);
		startActivity(intent);
	}

	/**
	 * flag tells which popup is open: 1 for temperature, 2 for unit, 0 before either has been
	 * opened; the ring popup leaves it unchanged.
	 */
	int flag = 0;
	int buffHour = 0;
	int buffMin = 0;
	int buffTempMetric = 0;

	/**
	 * 高温提醒温度
	 * 
	 * @param view
	 */
	public void TempWainAction(View view) {
		// The popup starts from the value on screen, not from preferences, so both must stay in
		// step.
		flag = 1;
		// 温度整数
		double buff = Double.parseDouble(tv_temp.getText().toString());
		// For a displayed 37.5, buffHour is 37 and buffMin is (int)(375.0 - 370) = 5, the tenths
		// digit.
		buffHour = (int) buff;
		// 温度分位
		buffMin = (int) (buff * 10 - buffHour * 10);
		showSelectTimePicPopupWindow(buffHour, buffMin);

	}

	/**
	 * 更改温度单位
	 * 
	 * @param view
	 */
	public void TempMetricAction(View view) {
		// The unit popup starts at buffTempMetric, which UpdateUI loads from the stored metric.
		flag = 2;
		showSelectNameModePopupWindow(buffTempMetric, metrics);
	}

	/**
	 * 报警铃声
	 * 
	 * @param view
	 */
	public void TempMetricActionRing(View view) {
		// Does not set flag; the ring branches in both listeners check buffRing only.
		showSelectRingPopupWindow(buffRing, ring);
	}

	/**
	 * 清楚历史遗失记录
	 * 
	 * @param view
	 */
	public void ClearData(View view) {
		Log.i("ClearData", "ClearData");
		// The question dialog stays open until the server accepts the request, so the user can
		// retry.
		final MyDialog myDialog = new MyDialog(Activity_3.this);
		myDialog.setTitle(getText(R.string.content));
		myDialog.setContent(getResources().getString(R.string.clear_data_msg));
		myDialog.getLeftButton().setText(getString(R.string.cancel));
		myDialog.getRighrButton().setText(getString(R.string.ok));

		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final MyProgressDialog progressDialog = new MyProgressDialog(Activity_3.this);
				progressDialog.setContent(getString(R.string.getting));
				progressDialog.show();

				// 清除本地数据
				try {
					// Local rows are deleted before the server call; a local failure is only
					// printed and the request is still sent.
					DataBaseUtil.getInstance(getApplicationContext()).deleteData();
				} catch (Exception e) {
					e.printStackTrace();
				}

				SelletixHttpProgram httpProgram = new SelletixHttpProgram();
				httpProgram.add("token", mySharedPreferences.getToken());
				// Only the login token identifies whose history to remove.
				SelletixHttpClient httpClient = new SelletixHttpClient(MyConfig.IP + "apptem/removeUserData");
				httpClient.postAsync(httpProgram, new SelletixHttpCallBack() {

					@Override
					public void onResponse(String reString) {
						Log.i("ClearData", "reString");
						try {
							JSONObject jsonObject = new JSONObject(reString);
							int status = jsonObject.getInt("status");
							// Only a 200 reply closes both dialogs. Any other status closes the
							// progress dialog and leaves the question open.
							if (status == 200) {
								// Tells Activity_0 to refresh its view after the history is gone.
								sendBroadcast(new Intent(Activity_0.UPDATETEMPVIEW));
								progressDialog.dismiss();
								myDialog.dismiss();
							} else {
								progressDialog.dismiss();
								Log.i("ClearData", "onFailure:"+ status);
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON or lacks status closes only the
							// progress dialog and shows the network error toast.
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), R.string.network_anomaly, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(String url, IOException e) {
						// A transport failure behaves like bad JSON: progress closes, the question
						// stays, a toast is shown.
						progressDialog.dismiss();
						Log.i("ClearData", "onFailure");
						Toast.makeText(getApplicationContext(), R.string.network_anomaly, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		myDialog.show();

	}

	/**
	 * 中继器相关
	 * 
	 * @param view
	 */
	public void repeater(View view) {
		// 判断是否有网络，没有返回
		if (!Util.hasNetwork(Activity_3.this)) {
			// Both this screen and feedback and logout require a network before starting.
			showToast(getString(R.string.no_network));
			return;
		}
		Intent intent = new Intent(Activity_3.this, RPTInterfaceActivity.class);
		startActivity(intent);
	}

	/**
	 * 关于我们
	 * 
	 * @param view
	 */
	public void AboutAction(View view) {
		Intent intent = new Intent(Activity_3.this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * FAQs
	 * 
	 * @param view
	 */
	public void FAQs(View view) {
		Intent intent = new Intent(Activity_3.this, FAQsActivity.class);
		startActivity(intent);
	}

	/**
	 * 铃声窗口
	 */
	void showSelectRingPopupWindow(int mCur, String[] ring) {
		// 实例化SelectRingPopupWindow
		selectRingPopupWindow = new SelectRingPopupWindow(Activity_3.this, itemsOnClick, valueChangeListener, mCur, ring);
		// 显示窗口
		selectRingPopupWindow.showAtLocation((View) findViewById(R.id.activty_3), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 温度单位窗口
	 */
	void showSelectNameModePopupWindow(int mCur, String[] metrics) {
		// 实例化SelectNameModePopupWindow
		selectNameModePopupWindow = new SelectNameModePopupWindow(Activity_3.this, itemsOnClick, valueChangeListener, mCur,
				metrics);
		// 显示窗口
		selectNameModePopupWindow.showAtLocation((View) findViewById(R.id.activty_3), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 温度窗口
	 * 
	 * @param hour
	 *            温度整数
	 * @param min
	 *            温度分位
	 */
	void showSelectTimePicPopupWindow(int hour, int min) {

		/*
		 * 摄氏度和华氏度的温度边界，超过最大值时重置为默认值，低于最小值时取最小值
		 */
		if (mySharedPreferences.getMetric() == 0) {// 界面显示摄氏度
			// 最大值42
			if (hour > 42) {
				// Celsius picker range is 32 to 42: a value above 42 is reset to 38 in both the
				// local and buffHour, while a value below 32 is raised to 32 only in what the
				// picker shows.
				hour = 38;
				buffHour = 38;
			}
			// 最小值32
			if (hour < 32) {
				hour = 32;
			}
			// Each popup is anchored to the bottom of the activty_3 root view and gets the two
			// shared listeners.
			selectTimePicPopupWindow = new SelectTimePicPopupWindow(Activity_3.this, itemsOnClick, valueChangeListener, hour, 38,
					37, min, 9, 0);
		} else {// 界面显示华氏度
			// 最大值108
			if (hour > 108) {
				// Fahrenheit picker range is 88 to 108: above 108 resets to 100 in both the local
				// and buffHour, below 88 is raised to 88 only in the picker.
				hour = 100;
				buffHour = 100;
			}
			// 最小值88
			if (hour < 88) {
				hour = 88;
			}
			selectTimePicPopupWindow = new SelectTimePicPopupWindow(Activity_3.this, itemsOnClick, valueChangeListener, hour, 101,
					98, min, 9, 0);
		}
		// 显示窗口
		selectTimePicPopupWindow.showAtLocation((View) findViewById(R.id.activty_3), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	View.OnClickListener itemsOnClick = new View.OnClickListener() {

		// Dispatches on the OK button id; the flag checks keep a temperature or unit confirm from
		// acting unless that popup set flag.
		public void onClick(View v) {
			switch (v.getId()) {
			/**
			 * 确定温度设置
			 */
			case R.id.btn_setting_selecttime_ok:
				if (flag == 1) {
					// Joins the buffers into the stored text, e.g. 37 and 5 give "37.5"; the value
					// is kept in whatever unit is current.
					tv_temp.setText("" + buffHour + "." + buffMin);
					mySharedPreferences.saveWainTemp("" + buffHour + "." + buffMin);
					// 更新UI
					sendBroadcast(new Intent(MyService.ACTION_TEMPMODECHANGE));
					// Dismissed before uploadSetting, which sends the newly saved threshold.
					selectTimePicPopupWindow.dismiss();
					uploadSetting();
				}
				break;
			/**
			 * 单位转换
			 */
			case R.id.btn_setting_selectalarmtimes_ok:
				if (flag == 2) {
					// 更新UI，UI显示进行转换
					tv_metric.setText(metrics[buffTempMetric]);
					// 选择相同值不转换
					if (buffTempMetric == mySharedPreferences.getMetric()) {
						// Choosing the unit already stored converts nothing but still uploads and
						// closes the popup.
						selectNameModePopupWindow.dismiss();
						uploadSetting();
						break;
					}
					// 选择摄氏度
					if (buffTempMetric == 0) {
						// 当然与之前的值不同 则转换
						if (buffTempMetric != mySharedPreferences.getMetric()) {
							// 转换华氏度为摄氏度
							mySharedPreferences.saveMetric(buffTempMetric);
							// saveMetric has already run, but getWainTemp still holds the value in
							// the old unit, so the conversion reads the correct source.
							double buff = Util
									.fahrenheitToCentigrade(Double.parseDouble(mySharedPreferences.getWainTemp()));
							// 获取转换之后的hour，min
							buff = Util.roundToOneDecimal(buff);
							buffHour = (int) buff;
							// 温度分位
							buffMin = (int) (buff * 10 - buffHour * 10);

							// 设置UI界面
							tv_temp.setText(buff + "");
							// The rounded, converted value replaces the stored threshold, and
							// buffHour and buffMin were re-split from it so the next popup starts
							// there.
							mySharedPreferences.saveWainTemp(buff + "");
						}
					}
					// 选择华氏度
					else {
						if (buffTempMetric != mySharedPreferences.getMetric()) {
							// Same steps as the Celsius branch with the opposite conversion.
							mySharedPreferences.saveMetric(buffTempMetric);
							double buff = Util
									.centigradeToFahrenheit(Double.parseDouble(mySharedPreferences.getWainTemp()));
							// 获取转换之后的hour，min
							buff = Util.roundToOneDecimal(buff);
							buffHour = (int) buff;
							// 温度分位
							buffMin = (int) (buff * 10 - buffHour * 10);

							// 设置UI界面
							tv_temp.setText(buff + "");
							mySharedPreferences.saveWainTemp(buff + "");
						}
					}
					// 更新UI
					sendBroadcast(new Intent(MyService.ACTION_TEMPMODECHANGE));
					// Broadcast, dismiss and upload run only after the unit and threshold are both
					// saved.
					selectNameModePopupWindow.dismiss();
					uploadSetting();
				}
				break;
			/**
			 * 铃声设置
			 */
			case R.id.btn_setting_selectring_ok:
				// 保存铃声
				if (buffRing == 0) {
					// 默认铃声
					String path = "android.resource://" + Activity_3.this.getPackageName() + "/" + R.raw.default_ring;
					// Stores an android.resource URI; UpdateUI compares against the default ring
					// URI to choose the label, so any other path shows as emergency.
					mySharedPreferences.saveHightTempVoicePath(path);
					// 停止播放
					musicPlayer.stopPlay();
				} else {
					// 紧急铃声
					String path = "android.resource://" + Activity_3.this.getPackageName() + "/" + R.raw.emergency;
					mySharedPreferences.saveHightTempVoicePath(path);
					// 停止播放
					musicPlayer.stopPlay();

				}
				// UpdateUI refreshes the ring label and stops any preview still playing.
				selectRingPopupWindow.dismiss();
				UpdateUI();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 滚轮滑动时间监听
	 */
	NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
		// Picker ids route each scroll into its buffer; nothing is saved until the matching OK in
		// itemsOnClick.
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (picker.getId() == R.id.numberPicker_setting_hours) {
				if (flag == 1) {
					buffHour = newVal;
				}
			} else if (picker.getId() == R.id.numberPicker_setting_mins) {
				if (flag == 1) {
					buffMin = newVal;
				}
			} else if (picker.getId() == R.id.numberPicker_setting_times) {
				if (flag == 2) {
					buffTempMetric = newVal;
				}
			} else if (picker.getId() == R.id.numberPicker_setting_ring) {
				// The ring picker ignores flag, stores the choice and plays a preview of the
				// selected ring.
				buffRing = newVal;
				if (newVal == 0) {
					String path = "android.resource://" + Activity_3.this.getPackageName() + "/" + R.raw.default_ring;
					musicPlayer.playWithTimesAndPath(5, path, true, false);
				} else {
					String path = "android.resource://" + Activity_3.this.getPackageName() + "/" + R.raw.emergency;
					musicPlayer.playWithTimesAndPath(5, path, true, false);
				}

			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so changes made elsewhere reload into the labels and
		// buffers.
		UpdateUI();
	}

	/**
	 * 设置UI显示相关
	 */
	void UpdateUI() {

		// 设置温度,保存整数位和小数位
		double buff = Double.parseDouble(mySharedPreferences.getWainTemp());
		// Same split as TempWainAction, from the stored value: 100.4 gives buffHour 100 and
		// buffMin 4.
		buffHour = (int) buff;
		// 温度分位
		buffMin = (int) (buff * 10 - buffHour * 10);

		// 读取温度单位
		buffTempMetric = mySharedPreferences.getMetric();
		// Stored metric must be 0 or 1, or this indexing throws.
		tv_metric.setText(metrics[mySharedPreferences.getMetric()]);
		tv_temp.setText("" + mySharedPreferences.getWainTemp());

		// Both default-alert texts are built from 38 °C; the Fahrenheit one is converted and
		// rounded to one decimal.
		double buffu = Util.centigradeToFahrenheit(38d);
		temp_C = String.format(getString(R.string.default_police), "38.0℃");
		temp_F = String.format(getString(R.string.default_police), "" + Util.roundToOneDecimal(buffu) + "℉");

		mySharedPreferences.getMetric();

		// 得到铃声名
		String path = "android.resource://" + Activity_3.this.getPackageName() + "/" + R.raw.default_ring;
		// Label choice is by exact string match with the default ring URI.
		if (mySharedPreferences.getHightTempVoicePath().equals(path)) {
			tv_metric_ring.setText(getString(R.string.default_ring));
		} else {
			tv_metric_ring.setText(getString(R.string.emergency));
		}

		// 停止播放
		musicPlayer.stopPlay();

	}

	/**
	 * 上传UI设置
	 */
	protected void uploadSetting() {

		// 回写Activity_0界面，让其显示
		this.sendBroadcast(new Intent(Activity_0.UPDATETEMPVIEW));

		// 配置文件保存是否数据是否正在上传
		mySharedPreferences.saveSetingUploadSuccess(false);

		// Stored threshold is in the display unit; when the unit is 1 it is converted and rounded
		// so alarmTemp is always sent in Celsius.
		double alarmTemp = Double.parseDouble(mySharedPreferences.getWainTemp());
		if (mySharedPreferences.getMetric() == 1) { // 华氏度，转换为摄氏度进行存储
			// 转换
			alarmTemp = Util.fahrenheitToCentigrade(alarmTemp);
			alarmTemp = Util.roundToOneDecimal(alarmTemp);
		}
		// 初始化代理对象
		SelletixHttpProgram httpProgram = new SelletixHttpProgram();
		// 设置参数
		httpProgram.add("token", mySharedPreferences.getToken());
		// An enabled switch is sent as "0" and a disabled one as "1"; dropOff uses the same
		// mapping.
		httpProgram.add("hiTemp", mySharedPreferences.getWainAction() ? "0" : "1");
		httpProgram.add("dropOff", mySharedPreferences.getLostDeviceWainAction() ? "0" : "1");
		httpProgram.add("alarmTemp", "" + alarmTemp);
		// tempUnit sends the same 0/1 value used to index metrics.
		httpProgram.add("setId", mySharedPreferences.getSetId());
		// 温度单位
		httpProgram.add("tempUnit", "" + mySharedPreferences.getMetric());

		// 初始化httpClient传入URL
		SelletixHttpClient httpClient = new SelletixHttpClient(MyConfig.IP + "appmember/appSet");
		// 开始异步POST请求
		httpClient.postAsync(httpProgram, new SelletixHttpCallBack() {
			@Override
			public void onResponse(String resString) {
				Log.e("tag", "resString:" + resString);
				try {
					JSONObject jsonObject = new JSONObject(resString);
					String message = jsonObject.getString("message");
					int status = jsonObject.getInt("status");
					// Only status 200 marks the upload done; bad JSON, other statuses and
					// transport failures all leave the flag set to false above.
					if (status == 200) {
						mySharedPreferences.saveSetingUploadSuccess(true);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(String url, IOException e) {

			}

		});
	}

	Toast toast = null;

	/**
	 * 显示Toast
	 * 
	 * @param str
	 *            内容
	 */
	@SuppressLint("WrongConstant")
	void showToast(String str) {
		// Cancelling the previous toast keeps repeated taps from queuing several messages.
		if (toast != null) {
			toast.cancel();
		}
		View toastView = getLayoutInflater().inflate(R.layout.toastshow, null);
		TextView tv_toast = (TextView) toastView.findViewById(R.id.toastshow);

		tv_toast.setText(str);
		toast = new Toast(this);
		float scaledDensity = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * 退出
	 */
	void Exit() {
		// Every outcome (status 200, other status, bad JSON, transport failure) ends the same way
		// locally: login flag cleared, LoginActivity started, MainActivity.EXIT broadcast, this
		// screen finished.
		final MyProgressDialog progressDialog = new MyProgressDialog(Activity_3.this);
		progressDialog.setContent(getString(R.string.getting));
		progressDialog.show();
		SelletixHttpProgram httpProgram = new SelletixHttpProgram();
		httpProgram.add("token", mySharedPreferences.getToken());
		SelletixHttpClient httpClient = new SelletixHttpClient(MyConfig.IP + "appmember/loginout");
		httpClient.postAsync(httpProgram, new SelletixHttpCallBack() {
			@Override
			public void onResponse(String resString) {
				progressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(resString);
					@SuppressWarnings("unused")
					String message = jsonObject.getString("message");

					int status = jsonObject.getInt("status");
					if (status == 200) {
						// 断开设备
						if (application.swDevicesList != null && application.swDevicesList.size() > 0) {
							for (int i = 0; i < application.swDevicesList.size(); i++) {
								application.swDevicesList.get(i).remove();
								application.swDevicesList.get(i).disconnect();
							}
							application.swDevicesList = null;
						}
						mySharedPreferences.saveIsLogined(false);

						Intent intent = new Intent(Activity_3.this, LoginActivity.class);
						startActivity(intent);

						// 关闭主界面
						sendBroadcast(new Intent(MainActivity.EXIT));
						Activity_3.this.finish();

					} else {
						// A rejected logout is still treated as logged out on this device.
						mySharedPreferences.saveIsLogined(false);

						Intent intent = new Intent(Activity_3.this, LoginActivity.class);
						startActivity(intent);

						// 关闭主界面
						sendBroadcast(new Intent(MainActivity.EXIT));
						Activity_3.this.finish();
					}
				} catch (JSONException e) {

					// An unreadable reply also logs out locally.
					mySharedPreferences.saveIsLogined(false);

					Intent intent = new Intent(Activity_3.this, LoginActivity.class);
					startActivity(intent);

					// 关闭主界面
					sendBroadcast(new Intent(MainActivity.EXIT));
					Activity_3.this.finish();
				}

			}

			@Override
			public void onFailure(String url, IOException e) {
				// A network failure dismisses progress and logs out locally as well.
				progressDialog.dismiss();
				mySharedPreferences.saveIsLogined(false);
				Intent intent = new Intent(Activity_3.this, LoginActivity.class);
				startActivity(intent);

				// 关闭主界面
				sendBroadcast(new Intent(MainActivity.EXIT));
				Activity_3.this.finish();
			}

		});
	}

	/**
	 * 退出确定
	 * 
	 * @param message
	 */
	void showExitDialog(String message) {
		// Built per call, so each exit request gets a fresh dialog.
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(getText(R.string.content));
		myDialog.setContent(message);
		myDialog.getLeftButton().setText(getString(R.string.cancel));
		myDialog.getRighrButton().setText(getString(R.string.ok));

		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the question first so only the progress dialog from Exit stays on screen.
				myDialog.dismiss();

				Exit();
			}
		});

		myDialog.show();
	}

	/**
	 * 铃声
	 */
	int buffRing = 0;
}
