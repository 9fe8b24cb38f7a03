/*
 * Shows today's temperature history for one user as a landscape chart, with a needle gauge and a
 * nine-label axis that switches between Celsius and Fahrenheit. updateTempUI rebuilds the chart
 * from the database: 480 three-minute slots of temperature, plus 24 hourly flags for cooling
 * records. It runs on every onResume. A broadcast receiver then writes live readings into the same
 * slot list, or triggers a full rebuild. An orientation listener closes the screen once the device
 * is turned back upright.
 */
package com.pelvivo.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.NeedleView;
import com.pelvivo.view.TempChartView;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc:体温横图查看历史
 */
public class HorizontalActivity extends BaseActivity {
	NeedleView needleview;
	HorizontalScrollView h_ScrollView;
	TempChartView chartview;// 线性布局，包括表格和横坐标刻度
	TextView tv_v_one, tv_v_two, tv_v_three, tv_v_four, tv_v_five,
			 tv_v_six, tv_v_seven, tv_v_eighter, tv_v_nine;
	
	OrientationEventListener mOrEventListener;
	/**
	 * Last rotation bucket seen (0, 90, 180 or 270); it starts at 0.
	 */
	int mrotation;
	/**
	 * Once set, the orientation callback ignores all readings, even if the system still delivers
	 * one.
	 */
	boolean stopListener;
	// 用户ID 默认为0
	public static String USERID = "userid";
	/**
	 * Replaced in onCreate by the intent extra, which is -1 when absent; any value <= 0 skips all
	 * database queries.
	 */
	int userId = 0;

	MySharedPreferences mySharedPreferences, preferences = null;
	/**
	 * Indexed by the device position carried in broadcasts; entries 0 to 2 are filled by
	 * addListMySharedPreferences.
	 */
	ArrayList<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	ArrayList<Boolean> medicineBooleans = new ArrayList<Boolean>();
	ArrayList<Boolean> tempdownBooleans = new ArrayList<Boolean>();
	/**
	 * Chart values, one per three-minute slot (24 * 20 = 480); a 0 marks a slot with no reading.
	 */
	ArrayList<Float> tempFloats = new ArrayList<Float>();

	IntentFilter filter;
	DataBaseUtil databaseUtils;
	HBApplication application;
	String action = "";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if(action.equals(MyService.ACTION_DEVICETEMP)){//更新某个设备的温度
				final int select = intent.getIntExtra(MyService.SELECT_TAG, -1);
				if (select == -1) {
					return;
				}
				// Drops readings from a device that belongs to a different user than the one being
				// charted.
				if (application.swDevicesList.get(select).userId != userId) {
					return;
				}
				final String dateString = Util.formatTimeLongToString(System.currentTimeMillis());
				// Maps the clock time to a slot as hour * 20 + minute / 3. For example, 13:47
				// gives 13 * 20 + 15 = 275.
				final int chartNum = Integer.parseInt(
						dateString.subSequence(11, 13).toString()) * 20
						+ Integer.parseInt(dateString.subSequence(14, 16)
								.toString()) / 3; // 当前横坐标 所展示点数
					// The live value comes from that device's stored preferences, not from the
					// intent, and is kept in Celsius.
					float temp = Float.parseFloat(list_preferences.get(select).getTemp());
					float chartTemp;
					if (mySharedPreferences.getMetric() != 0) {
						chartTemp = (float) Util.centigradeToFahrenheit(temp);
					} else {
						chartTemp = temp;
					}
					
					// Overwrites only the current slot, so the rest of the day drawn by
					// updateTempUI stays in place.
					tempFloats.set(chartNum, chartTemp);
					chartview.setTempValues(tempFloats);
			}else
			 if(action.equals(Activity_0.UPDATETEMPVIEW)){ //更新温度界面
				 updateTempUI();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_landscape);
		mySharedPreferences = MySharedPreferences.getInstance(this);
		application = (HBApplication) getApplication();
		databaseUtils = DataBaseUtil.getInstance(this);
		userId = getIntent().getIntExtra(USERID, -1);
		// Must run before register(), because the receiver indexes list_preferences by device
		// position.
		addListMySharedPreferences();
		addText();
		init();
		register();
	}

	void register(){
		filter = new IntentFilter();
		filter.addAction(Activity_0.UpdateAndCreate); //更新和创建数据库
		filter.addAction(MyService.ACTION_DEVICETEMP);//更新某个设备的温度
		filter.addAction(Activity_0.UPDATETEMPVIEW);//更新温度界面
		registerReceiver(receiver, filter);
	}
	
	void addText() {
		tv_v_one = (TextView) findViewById(R.id.tv_one);
		tv_v_two = (TextView) findViewById(R.id.tv_two);
		tv_v_three = (TextView) findViewById(R.id.tv_three);
		tv_v_four = (TextView) findViewById(R.id.tv_four);
		tv_v_five = (TextView) findViewById(R.id.tv_five);
		tv_v_six = (TextView) findViewById(R.id.tv_six);
		tv_v_seven = (TextView) findViewById(R.id.tv_seven);
		tv_v_eighter = (TextView) findViewById(R.id.tv_eighter);
		tv_v_nine = (TextView) findViewById(R.id.tv_nine);
	}

	private void init() {
		h_ScrollView = (HorizontalScrollView) findViewById(R.id.h_list_view);
		needleview = (NeedleView) findViewById(R.id.needleview);
		chartview = (TempChartView) findViewById(R.id.chartview);
		// The needle is sized from the chart's measured height and margins so that the two stay
		// aligned.
		chartview.setSizeListener(new TempChartView.SizeListener() {

			@Override
			public void onHeightChanged(int height, int left_margin,
					int middle_margin) {
				needleview.setHeightAndLeftWidth(height, left_margin,
						middle_margin);
			}
		});
		needleview.setEnabled(false);
		startOrientationChangeListener();
	}
	
	/**
	 * 创建三个传感器的配置
	 * */
	void addListMySharedPreferences() {
		// The null check makes repeat calls add nothing, so the list keeps exactly three entries.
		if (preferences == null) {
			preferences = MySharedPreferences.getInstance(this, 0);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(this, 1);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(this, 2);
			list_preferences.add(preferences);
		}
	}

	/**
	 * 显示温度图
	 */
	void updateTempUI() {
		if (tempFloats != null) {
			tempFloats.clear();
		}
		// Refills all 480 slots with 0 so that set(index) below never goes out of range.
		for (int i = 0; i < 24 * 20; i++) {
			tempFloats.add(0f);
		}
		String date = Util.formatTimeYMD(System.currentTimeMillis());
		if (medicineBooleans != null) {
			medicineBooleans.clear();
			tempdownBooleans.clear();
		}
		for (int i = 0; i < 24; i++) {
			String dateStart = date + " " + Util.twoDigits(i) + ":00:00"; // 数据库记录起始时间
			String dateEnd = date + " " + Util.twoDigits(i) + ":59:59"; // 数据库记录结束时间
			medicineBooleans.add(false);
			tempdownBooleans.add(false);
			// A flag is still added for each hour, so both flag lists always hold 24 entries even
			// without a user.
			if (userId <= 0) {
				continue;
			}
			List<CoolingRecordInfo> coolingRecordInfos = databaseUtils
					.getCoolingRecordInfo(userId, dateStart, dateEnd);
			if (coolingRecordInfos == null || coolingRecordInfos.size() <= 0) {
				continue;
			}
			for (int j = 0; j < coolingRecordInfos.size(); j++) {
				// Type 0 marks the hour for the medicine icon; any other type marks the cooling
				// icon. Several records in one hour set the same flag.
				if (coolingRecordInfos.get(j).getType().intValue() == 0) {
					medicineBooleans.set(i, true);
				} else {
					tempdownBooleans.set(i, true);
				}
			}
		}
		chartview.setImageStatus(medicineBooleans, tempdownBooleans);
		// The warning threshold is stored as text and drives both the chart's warning line and the
		// needle position below.
		double max = Double.parseDouble(mySharedPreferences.getWainTemp());
		Log.e("tag","wainTemp:"+max);
		if(mySharedPreferences.getMetric()==0){//温度单位
			setSHE();
			chartview.changeSHE();
			chartview.setHightWainTemp((float) max, true);
		}else{//
			setHUA();
			chartview.changeHUA();
			chartview.setHightWainTemp((float) max, false);
		}
		
		if (userId > 0) {
			String dateStart = date + " 00:00:00"; // 数据库记录起始时间
			String dateEnd = date + " 23:59:59"; // 数据库记录结束时间
			List<TempInfo> tempInfos = databaseUtils.getTempInfoByUserID(userId,
					dateStart, dateEnd);
			if (tempInfos != null && tempInfos.size() > 0) { // 表格赋值
				for (int i = 0; i < tempInfos.size(); i++) {
					String temTime = tempInfos.get(i).getTemTime();
					// Uses the same hour * 20 + minute / 3 slot rule as the receiver, assuming
					// times formatted "yyyy-MM-dd HH:mm...".
					int num = Integer.parseInt(
							temTime.subSequence(11, 13).toString()) * 20
							+ Integer.parseInt(temTime.subSequence(14, 16)
									.toString()) / 3; // 当前横坐标 所展示点数
					float temperature = Float.parseFloat(tempInfos.get(i).getTemData());
					float chartTemp;
					if (mySharedPreferences.getMetric() == 0) {
						// Values are capped at 42 °C or 108 °F, which are the top labels set by
						// setSHE and setHUA. A later record in the same slot overwrites an earlier
						// one.
						if (temperature > 42) {
							chartTemp = 42f;
						} else {
							chartTemp = temperature;
						}
					} else {
						chartTemp = (float) Util.centigradeToFahrenheit(temperature);
						if (chartTemp > 108) {
							chartTemp = 108f;
						}
					}
					tempFloats.set(num, chartTemp);
				}
			}
		}
		chartview.setNumMode(true);
		chartview.setItemNum(24);
		chartview.setTempValues(tempFloats);
		// Maps the threshold onto the gauge's 0 to 1 range: 32 to 42 °C, or 88 to 106 °F. For
		// example, 38 °C gives (38 - 32) / 10 = 0.6, and 97 °F gives 0.45.
		double tip;
		if (mySharedPreferences.getMetric()==0) {// 摄氏度
			if (max > 42){
				tip = 1;
			}else if(max > 32 && max <= 42){
				tip = (max - 32) / 10;
			}else{
				tip = 0;
			}
		}else{
			if (max>106) {
				tip = 1;
			} else if(max > 88 && max<=106){
				tip = (max - 88)/20;
			}else{
				tip = 0;
			}
		}
		double progress = Util.roundToOneDecimal(tip);
		needleview.setProgress((float)progress);
	}
	
	/**
	 * 摄氏度表
	 */
	void setSHE(){
		tv_v_one.setText("42");
		tv_v_two.setText("41");
		tv_v_three.setText("40");
		tv_v_four.setText("39");
		tv_v_five.setText("38");
		tv_v_six.setText("37");
		tv_v_seven.setText("36");
		tv_v_eighter.setText("35");
		tv_v_nine.setText("34");
	}
	
	/**
	 * 华氏度表
	 */
	void setHUA(){
		tv_v_one.setText("108");
		tv_v_two.setText("106");
		tv_v_three.setText("104");
		tv_v_four.setText("102");
		tv_v_five.setText("100");
		tv_v_six.setText("98");
		tv_v_seven.setText("96");
		tv_v_eighter.setText("94");
		tv_v_nine.setText("92");
	}

	@Override
	protected void onResume() {
		super.onResume();
		float screenDensity 	= getResources().getDisplayMetrics().density;
		int screenWidth 	= getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
		
		// The chart takes the screen width minus 38 dp; at density 2 on a 1920 px screen, that is
		// 1920 - 76 = 1844 px.
		chartview.setWidth((int)(screenWidth-38*screenDensity)); // 屏幕宽度减去 38dp
		
		// The chart is rebuilt here rather than in onCreate, so it refreshes each time the screen
		// returns to the foreground.
		updateTempUI();
	}

	private void startOrientationChangeListener() {
		mOrEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				if (stopListener) {
					return;
				}

				// Buckets the raw angle to the nearest quarter turn. Anything outside 0 to 360,
				// such as the -1 reported when the device lies flat, falls to 0.
				if (((rotation >= 0) && (rotation <= 45))
						|| (rotation > 315)) {
					rotation = 0;
				} else if ((rotation > 45) && (rotation <= 135)) {
					rotation = 90;
				} else if ((rotation > 135) && (rotation <= 225)) {
					rotation = 180;
				} else if ((rotation > 225) && (rotation <= 315)) {
					rotation = 270;
				} else {
					rotation = 0;
				}
				// Since mrotation starts at 0, an upright first reading is ignored; the screen
				// closes only after a change of bucket.
				if (rotation == mrotation) {
					return;
				}
				mrotation = rotation;
				 // An upright bucket (0 or 180) closes this landscape view.
				 if (mrotation == 0 || mrotation == 180) {
					finish();
				}
			}
		};
		mOrEventListener.enable();
	}

	public void stopOrientationChangeListener() {
		stopListener = true;
		mOrEventListener.disable();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopOrientationChangeListener();
		unregisterReceiver(receiver);
		// Clears the application-wide landscape flag; onBackPressed clears it too.
		application.IsHorzonta = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		application.IsHorzonta = false;
	}
}
