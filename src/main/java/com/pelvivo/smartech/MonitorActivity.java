/*
 * Full-screen, always-on monitor showing the clock and the latest temperature of up to three
 * people, raising an alarm when a reading is recent and at or above the stored threshold. Two
 * background threads post to mHandler: one every minute refreshes the clock, one every three
 * minutes refetches readings. getUserTem posts the token, rebuilds monitorInfos from the JSON
 * reply and installs a new adapter whose getView matches each stored person to a reading by user
 * id. addListMySharedPreferences must run before getUserTem, because the request reads the token
 * from mySharedPreferences.
 */
package com.pelvivo.smartech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.utils.MusicPlayer;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.WainTempDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends Activity implements View.OnClickListener {

	TextView textView;
	ListView listView;

	/**
	 * Holds the readings from the last reply with status 200; other statuses leave it unchanged.
	 */
	private List<MonitorInfo> monitorInfos = new ArrayList<MonitorInfo>();

	BaseAdapter adapter;

	// 用于停止线程
	boolean stopThread = false;

	/**
	 * Created with the activity on the main thread, so its messages run where views may be
	 * touched.
	 */
	private Handler mHandler = new Handler() {// 用UI线程显示视图
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {

			case 1: // 更新时间
				getTime();
				break;

			case 2:
				getUserTem(); // 获取当前用户体温
				if (adapter != null) {
					// Refreshes the current adapter right away; getUserTem replaces it once its
					// reply arrives.
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	HBApplication application;
	MySharedPreferences mySharedPreferences;
	
	MusicPlayer musicPlayer;
	List<Person> personList = null;
	ArrayList<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	MySharedPreferences preferences = null;
	DataBaseUtil dataBaseUtil;
	WainTempDialog tempDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_monitor);
		dataBaseUtil = DataBaseUtil.getInstance(MonitorActivity.this);
		application = (HBApplication) getApplication();
		musicPlayer = new MusicPlayer(MonitorActivity.this);
		textView = (TextView) findViewById(R.id.textView1);
		listView = (ListView) findViewById(R.id.monitorList);
		//加载各设备的配置
		addListMySharedPreferences();
		// First fetch and clock update happen immediately; the threads only handle later ones.
		getUserTem();
		getTime();
		new TimeThread().start();
		new TempThread().start();
		
	}

	@Override
	protected void onDestroy() {
		System.out.println("1122334455----onDestroy------");
		stopThread = true;
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 这里处理逻辑代码，返回true表示拦截触摸事件，
		// 只要我们不返回false，这个activity页面就点不到下面的视图。
		finish();
		return true;
	}

	private void getTime() {
		// 24-hour hour and minute, for example "09:05".
		CharSequence sysTimeStr = DateFormat.format("HH:mm", System.currentTimeMillis());
		textView.setText(sysTimeStr);
	}

	void getAllPerson() {
		// Reloaded on every resume; getView indexes rows straight into this list.
		personList = dataBaseUtil.loadAllPerson();
		
	}

	// 获取所有用户的最新体温
	private void getUserTem() {
		SelletixHttpProgram mSelletixHttpProgram = new SelletixHttpProgram();
		mSelletixHttpProgram.add("token", mySharedPreferences.getToken());

		SelletixHttpClient mSelletixHttpClient = new SelletixHttpClient(MyConfig.IP + "apptem/getUserTemByWifi");
		mSelletixHttpClient.postAsync(mSelletixHttpProgram, new SelletixHttpCallBack() {
			@Override
			public void onFailure(String url, IOException e) {
			}

			@Override
			public void onResponse(String json) {

				try {
					JSONObject object = new JSONObject(json);
					int status = object.getInt("status");
					if (status == 200) {
						monitorInfos.clear();
						JSONArray array = object.getJSONArray("data");

						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonInfo = (JSONObject) array.opt(i);
								
								String createTime = jsonInfo.getString("createTime");
								Integer userId = jsonInfo.getInt("userId");
								String temData = jsonInfo.getString("temData");
								MonitorInfo info = new MonitorInfo();
								info.setCreateTime(createTime);
								info.setUserId(userId);
								info.setTemData(temData);
								monitorInfos.add(info);
							}
						}

					}

					// A new adapter is built for every reply, even when the status was not 200.
					adapter = new BaseAdapter() {

						ViewHolder holder = null;

						@Override
						public View getView(int position, View convertView, final ViewGroup parent) {
							if (convertView == null) {
								holder = new ViewHolder();
								convertView = LayoutInflater.from(MonitorActivity.this).inflate(R.layout.list_monitor_item, null);
								holder.textName = (TextView) convertView.findViewById(R.id.textName);
								holder.textTemp = (TextView) convertView.findViewById(R.id.textTemp);
								convertView.setTag(holder);
							}
							else {
								holder = (ViewHolder) convertView.getTag();
							}

							holder.textName.setText(personList.get(position).getUserName());
							// createTime must match this pattern; otherwise parse throws, the
							// catch below runs, and the row is returned as it stands.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

							// When metric is not 0, temperature holds the converted value, so the
							// threshold is compared in the displayed unit.
							double alarmTemp = Double.parseDouble(mySharedPreferences.getWainTemp());
							try {
								long curryentTime = System.currentTimeMillis();
								Date currDateTime = new Date(curryentTime);
								
								for (int i = 0; i < monitorInfos.size(); i++) {
									//按用户id匹配体温数据
									if (monitorInfos.get(i).getUserId().equals(personList.get(position).getUserId())) {
										Date dateTime = formatter.parse(monitorInfos.get(i).getCreateTime());
										
										//如果数据为30分钟内更新的
										if (currDateTime.getTime() - dateTime.getTime() < 1800000) {
											Double temperature = Double.parseDouble(monitorInfos.get(i).getTemData());
											String value_tem = null;
											// 摄氏度
											if (mySharedPreferences.getMetric() == 0) {
												value_tem = temperature + "℃";
												holder.textTemp.setText(value_tem);
											} else {// 华氏度
												temperature = Util.roundToOneDecimal(Util.centigradeToFahrenheit(temperature));
												value_tem = temperature + "℉";
												holder.textTemp.setText(value_tem);
											}

											if (temperature >= alarmTemp) {
											// The alarm flag is the one of this person's device slot.
											int slot = 0;
											while (slot < 3 && application.swDevicesList.get(slot).userId != personList.get(position).getUserId()) slot++;
											// The dialog button sets this flag false, which stops
											// later alarms for that slot.
											if (slot < 3 && list_preferences.get(slot).getHightTempWainFlag()) {
												musicPlayer.playWithTimesAndPath(5, mySharedPreferences.getAlarmVoicePath(), true, false);
												showTempWainDialog(value_tem, slot);
											}
										}

											// Returns at the first recent match, so later readings
											// for the same user are never examined.
											return convertView;
									}

									} else {
									holder.textTemp.setText("- -");// 显示为空
								}
								}
							}
							catch (ParseException e) {
								e.printStackTrace();

							}
							

							return convertView;
						}

						@Override
						public long getItemId(int position) {
							return 0;
						}

						@Override
						public Object getItem(int position) {
							return null;
						}

						@Override
						public int getCount() {
							// With no person list it reports 1 row; otherwise it caps at 3, so 5
							// people give 3 rows and 2 people give 2.
							if (personList == null) {
								return 1;
							}
							if (personList.size() >= 3) {
								return 3;
							}
							return personList.size();
						}
					};

					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();

				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 获取所有用户的信息
		getAllPerson();
	}

	void addListMySharedPreferences() {
		if (preferences == null) {
			// Instances for slots 0, 1 and 2 are added in order, so a list index equals a device
			// slot; the null guard stops a second call from adding more.
			preferences = MySharedPreferences.getInstance(MonitorActivity.this, 0);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(MonitorActivity.this, 1);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(MonitorActivity.this, 2);
			list_preferences.add(preferences);
			mySharedPreferences = MySharedPreferences.getInstance(MonitorActivity.this);
		}

	}
	
	void showTempWainDialog(String string, final int select_tag) {
		// Only one alarm dialog is kept: a new alarm cancels the previous one.
		if (tempDialog != null) {
			tempDialog.cancel();
		}
		tempDialog = new WainTempDialog(MonitorActivity.this);
		tempDialog.setTitle(string);

		Person person = DataBaseUtil.getInstance(MonitorActivity.this).loadPersonByUserId(application.swDevicesList.get(select_tag).userId);
		String content = String.format(getText(R.string.temp_wain_content).toString(), person.getUserName().toString());
		tempDialog.setContent(content);
		tempDialog.getLeftButton().setText(R.string.me_knew);
		tempDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tempDialog.dismiss();
				// On acknowledge it records the time, clears that slot's alarm flag and stops both
				// the slot's player and this screen's player.
				list_preferences.get(select_tag).saveHightTempWainTime(System.currentTimeMillis());
				list_preferences.get(select_tag).saveHightTempWainFlag(false);// 设置为不报警
				application.swDevicesList.get(select_tag).musicPlayer.stopPlay();
				musicPlayer.stopPlay();
			}
		});

		tempDialog.show();

	}

	private class ViewHolder {
		TextView textName;
		TextView textTemp;
	}

	public class TimeThread extends Thread {
		@Override
		public void run() {
			while (!stopThread) {// 线程结束为true
				try {
					// 60 000 ms, one clock refresh per minute.
					Thread.sleep(60000);
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
				catch (InterruptedException e) {
					// An interruption is only logged; the loop goes on until stopThread is set.
					e.printStackTrace();
				}
			}
		}
	}

	public class TempThread extends Thread {
		@Override
		public void run() {
			while (!stopThread) {// 线程结束为true
				try {
					// 180 000 ms, so readings are refetched every three minutes.
					Thread.sleep(180000);
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
