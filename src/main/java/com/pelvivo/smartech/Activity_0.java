/*
 * Shows today's temperature curve for one of up to three persons stored in the local database,
 * with a pager to pick the person and a horizontally scrolling line chart. Broadcasts, page
 * changes, onResume and a successful save each call updateAllUI. After a one-second delay, that
 * starts a worker thread which rebuilds the shared 480-slot temperature list, the hourly maxima
 * and the 24 hourly dose flags from database queries. The worker then messages the main-thread
 * handler, which redraws the chart and scrolls it to the current hour. The worker and the UI share
 * select_flag, personsList and these lists; the activity also exports a screenshot of the chart,
 * posts a dose record to the server, and opens the landscape view when the phone is turned
 * sideways.
 */
package com.pelvivo.smartech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.Person;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.HorizontalActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyLinechart;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.chart.DoseRecordBean;
import com.pelvivo.view.chart.LineChartManager;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpFileProgram;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.comyouhttp.SelletixHttpUploadCallBack;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.uuzuche.lib_zxing.DisplayUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_0 extends FragmentActivity {

	HBApplication application;
	
	private LineChartManager lineChartManager;

	private MyLinechart lineChart;
	
	HorizontalScrollView h_ScrollView; 
	RelativeLayout parentRl;
	
	private ViewPager viewPager;
	private MyFragmentStatePagerAdapter adapter;
	
	Fragment_one fragment_one;
	Fragment_one fragment_two;
	Fragment_one fragment_three;
	ArrayList<Fragment_one> fragmentList = new ArrayList<Fragment_one>();
	/**
	 * Index of the selected pager page, used as the index into personsList for every query, upload
	 * and screenshot name.
	 */
	int select_flag = 0;
	
	DataBaseUtil databaseUtils;
	/**
	 * Replaced wholesale by getPersonList; the pager adapter reads it for its page count and each
	 * page's userId.
	 */
	List<Person> personsList = null;
	
	MySharedPreferences mySharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_0);
		
		databaseUtils = DataBaseUtil.getInstance(this);
		
		application = (HBApplication) getApplication();
		
		addListMySharedPreferences();
		
		fragment_one = new Fragment_one();
		fragment_two = new Fragment_one();
		fragment_three = new Fragment_one();
	
		fragmentList.add(fragment_one);
		fragmentList.add(fragment_one);
		fragmentList.add(fragment_one);
		
		fragmentManager = getSupportFragmentManager();
		
		addText();
		
		init();
		
		startOrientationChangeListener();
		
		// Both lists must already hold their full sizes (480 slots and 24 hours), because
		// updateTempUI only overwrites entries with set(i, …) and never adds to them.
		if(tempFloats != null && tempFloats.size() == 0){
			for(int i = 0; i < 480; i++){
				tempFloats.add((float) 0);
			}
		}
		
		if(medicineBooleans != null && medicineBooleans.size() == 0){
			for(int i = 0; i < 24; i++){
				medicineBooleans.add(false);
				tempdownBooleans.add(false);
			}
		}
		
		sendBroadcast(new Intent(MyService.ACTION_TEMPMODECHANGE));
		
		// The receiver is registered last, after the views and lists it updates exist; onDestroy
		// unregisters it.
		register();
	}
	
	/**
	 * Clearing and notifying before the reload makes the adapter report zero pages for a moment.
	 * The second notify then rebuilds the pages from the new list; getItemPosition returns
	 * POSITION_NONE, so every page is recreated with fresh userIds.
	 */
	void getPersonList(){
		if(personsList != null){
			personsList.clear();
			adapter.notifyDataSetChanged();
		}
		personsList = databaseUtils.loadAllPerson();
		adapter.notifyDataSetChanged();
	}
	
	public static String CHECKNUM = "checknum";
	public static String UpdateAndCreate = "com.pelvivo.smartech.updateandcreate.main";
	public static String UPDATETEMPVIEW = "com.pelvivo.smartech.upadte.temp.view";
	
	void register(){
		filter = new IntentFilter();
		filter.addAction(UpdateAndCreate);
		filter.addAction(MyService.ACTION_DEVICETEMP);
		filter.addAction(UPDATETEMPVIEW);
		filter.addAction(MyService.ACTION_MIDNIGHT);
		filter.addAction(MyService.SCREEN_SHOT);
		registerReceiver(receiver, filter);
	}
	
	IntentFilter filter;
	
	/**
	 * Runs once, while preferences is still null, and stores the per-index preference instances 0,
	 * 1 and 2 in list_preferences in that order. The default instance, which holds metric, warning
	 * temperature and token, goes to mySharedPreferences.
	 */
	void addListMySharedPreferences(){
		if(preferences == null){
			preferences = MySharedPreferences.getInstance(this, 0);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(this, 1);
			list_preferences.add(preferences);
			preferences = MySharedPreferences.getInstance(this, 2);
			list_preferences.add(preferences);
			mySharedPreferences = MySharedPreferences.getInstance(this);
		}
	}
	
	
	ArrayList<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	MySharedPreferences preferences = null;
	
	FragmentManager fragmentManager; 
	
	String  action = "";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action: a person-list change reloads the pager, and temperature,
			// view-update and midnight broadcasts schedule a chart refresh.
			action = intent.getAction();
			Log.e("", "hehe action:" + action);
			if(action.equals(UpdateAndCreate)){
				getPersonList();
				
			}else if(action.equals(UPDATETEMPVIEW )){
				Log.e("", "hehe 111:" + action);
				updateAllUI();
			}else if(action.equals(MyService.ACTION_MIDNIGHT) || action.equals(MyService.ACTION_DEVICETEMP)){
				updateAllUI();
			}else if(action.equals(MyService.SCREEN_SHOT)){
				// Screenshot requests wait one second and run only while the activity is resumed
				// (canHorizon). The container is widened to the full chart width so that the later
				// capture includes the whole day rather than the visible part; the capture itself
				// happens when the dialog's OK is pressed.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(canHorizon){
							Log.i("截图成功", "截图");
							ViewGroup.LayoutParams params = parentRl.getLayoutParams();
							params.width = lineChart.getWidth();
							parentRl.setLayoutParams(params);
							parentRl.invalidate();
							
							showCancelDialog("截图已经保存到相册");
						}
						
						
					}
				}, 1000);
				
				
			}
			
		}
	};
	
	
	/**
	 * One flag per hour of today, set by updateTempUI: medicineBooleans for dose records of type
	 * 0, tempdownBooleans for any other type.
	 */
	ArrayList<Boolean> medicineBooleans = new ArrayList<Boolean>();
	ArrayList<Boolean> tempdownBooleans = new ArrayList<Boolean>();
	
	/**
	 * Today's temperature in 480 three-minute slots; 0 means no reading for that slot.
	 */
	ArrayList<Float> tempFloats = new ArrayList<Float>();

	
	/**
	 * The most recently started refresh worker, kept so a newer refresh can interrupt it.
	 */
	Thread thread = null;
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Message 1 comes from the refresh worker when the lists are ready, so the chart is
			// drawn on the main thread.
			if(msg.what == 1){
				setChartview();
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int time = com.pelvivo.utils.Util.formatTimeByHH(System.currentTimeMillis());
						// The chart spans 960dp over hours 0–23, so hourX is the pixel offset of
						// the current hour. Example: hour 12 at density 2 gives 1920 * 12 / 23 =
						// 1001 in integer arithmetic.
						int hourX = DisplayUtil.dip2px(getApplicationContext(), 960) * time / 23;
						// Places the current hour left of the centre: on a 1080px-wide scroll
						// view, hour 12 scrolls to 1001 - 540 - 200 = 261. The 150 ms delay gives
						// the newly set chart data time to be laid out first.
						h_ScrollView.scrollTo(hourX - h_ScrollView.getWidth() / 2 - 200, 0);
						Log.i("自动滑动到当前时间", time + "--" + hourX + "--" +  h_ScrollView.getWidth() 
								+ "==" + h_ScrollView.getMeasuredWidth() + "==" + DisplayUtil.dip2px(getApplicationContext(), 960));
					}
				}, 150);
			}
		};
	};
	
	
	private View lineChartLine;
	
	private LinearLayout line_v;

	
	private void init() {
		lineChart = (MyLinechart) findViewById(R.id.lineChart);
		lineChartLine = findViewById(R.id.lineChartLine);
		line_v = (LinearLayout) findViewById(R.id.line_v);
		
		ViewGroup.LayoutParams params = lineChart.getLayoutParams();
		// The chart, its overlay line and the vertical axis column are sized as fractions of
		// screen height; on a 2000px screen they get 920, 840 and 910 pixels.
		params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.46);
		
		ViewGroup.LayoutParams params1 = lineChartLine.getLayoutParams();
		params1.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.42);
		
		ViewGroup.LayoutParams params2 = line_v.getLayoutParams();
		params2.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.455);
		
		lineChartManager = new LineChartManager(lineChart);
		
		h_ScrollView = (HorizontalScrollView) findViewById(R.id.h_list_view);
		
		parentRl = (RelativeLayout) findViewById(R.id.h_list_RelativeLayout);

		viewPager = (ViewPager) findViewById(R.id.vPager);
		
		
		// With at most three pages from getCount, a limit of 3 keeps every person's page alive.
		viewPager.setOffscreenPageLimit(3);
		
		adapter = new MyFragmentStatePagerAdapter(fragmentManager);
		viewPager.setAdapter(adapter);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Selecting a page changes the active person: the new index is broadcast with
				// MyService.SELECT_TAG so the service follows it, and the chart is refreshed for
				// that person.
				select_flag = position;
				Intent intent = new Intent(MainActivity.SELESTDEVICE);
				intent.putExtra(MyService.SELECT_TAG, select_flag);
				sendBroadcast(intent);
				
				updateAllUI();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	
	
	/**
	 * Confirmation for a screenshot. OK captures parentRl while it is still widened to the chart
	 * width, then restores MATCH_PARENT width; the capture must come before the restore.
	 */
	void showCancelDialog(String content){
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setContent(content);
		myDialog.getLeftButton().setText(getText(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				myDialog.dismiss();
		
				getCacheBitmapFromView(parentRl);
				
				ViewGroup.LayoutParams params = parentRl.getLayoutParams();
				params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				parentRl.setLayoutParams(params);
				parentRl.invalidate();
			}
		});
		
		myDialog.show();
	}

	/**
	 * Draws the view at its measured size onto a white ARGB_8888 bitmap and saves it under the
	 * selected person's name plus today's date. A media-scanner broadcast then makes the file
	 * visible in the gallery. If either measured dimension is 0, nothing is drawn or saved and
	 * null is returned.
	 */
	private Bitmap getCacheBitmapFromView(View view) {
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		Bitmap bitmap = null;
		if(width > 0 && height > 0){
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// Lays the view out at the origin with its measured size so the widened width set
			// before the dialog is what gets drawn.
			view.layout(0, 0, width, height);
			view.draw(canvas);
			
			String path = Util.saveImage(bitmap, personsList.get(select_flag).getUserName() + "_" + com.pelvivo.utils.Util.formatTimeYMD(System.currentTimeMillis()));
			
			Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( new File( path ) ) );
			sendBroadcast(intent); 
		}
		
		return bitmap;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("tag", "activity_0 onResume");
		// Re-enables landscape switching and screenshot handling, which onPause turns off.
		canHorizon = true;
		getPersonList();
		if(personsList != null && personsList.size() > 0){
			// Only refreshes when a person exists; with an empty list the chart keeps whatever it
			// last showed.
			updateAllUI();
		}
		
		// If Bluetooth is off, asks the system to turn it on each time the activity resumes.
		BluetoothAdapter mBluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			// Bluetooth is not enabled
			Intent intent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * The refresh is posted one second later on the calling thread's looper rather than run at
	 * once, so a burst of broadcasts each schedules its own refresh.
	 */
	void updateAllUI(){
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateTempUI();
			}
		}, 1000);
	}
	
	/**
	 * Interrupting only signals the previous worker; a new worker is started either way, so two
	 * may briefly fill the same shared lists.
	 */
	void updateTempUI(){
		if(thread != null){
			thread.interrupt();
		}
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
		
			if(personsList != null && personsList.size() > 0){
				// Resets every slot so readings from another person or an earlier day do not
				// survive the refresh.
				for(int i = 0; i < 480; i++){
					tempFloats.set(i, (float) 0);
				}
				
				String date = com.pelvivo.utils.Util.formatTimeYMD(System.currentTimeMillis());
				List<TempInfo> list = null;
				ArrayList<DoseRecordBean> doseList = new ArrayList<DoseRecordBean>();
				
				String startTime = "";
				String endTime = "";
				
				ArrayList<Float> maxTemps = new ArrayList<Float>();
				float temp = 0;
				for(int i = 0; i < 24; i++){
					 // Each hour is queried as the range hh:00:00 to hh:59:59 on today's date
					 // prefix, with the hour zero-padded by twoDigits.
					 startTime = date + " " + com.pelvivo.utils.Util.twoDigits(i) + ":00:00";
					 endTime = date + " " + com.pelvivo.utils.Util.twoDigits(i) + ":59:59";
					
					 medicineBooleans.set(i, false);
					 tempdownBooleans.set(i, false);
					 
					 Log.i("查询时间", startTime + endTime);
					 Log.i("personsList.size() ", personsList.size() + "");
					 
					if(personsList.size() != 0){
						List<CoolingRecordInfo> records = databaseUtils.getCoolingRecordInfo(personsList.get(select_flag).getUserId(), startTime, endTime);
						if(records != null && records.size() > 0){
							for(int k = 0; k < records.size(); k++){
								DoseRecordBean bean = new DoseRecordBean();
								bean.setDoseTime(records.get(k).getDoseTime());
								bean.setType(records.get(k).getType());
								doseList.add(bean);
								
								// Every dose record of the hour is added to doseList for the
								// chart; type 0 marks the medicine flag, and any other type marks
								// the temperature-down flag.
								if(records.get(k).getType() == 0){
									medicineBooleans.set(i, true);
								}else{
									tempdownBooleans.set(i, true);
								}
							}
						}
						// One 0 is appended per hour before the query, so maxTemps index i stays
						// aligned with hour i even when that hour has no readings.
						maxTemps.add((float) 0);
						if(personsList == null || personsList.size() == 0){
							return;
						}
						
						List<TempInfo> tempInfos = databaseUtils.getTempInfoByUserID(personsList.get(select_flag).getUserId(), startTime, endTime);
						if(tempInfos != null && tempInfos.size() > 0){
							temp = 0;
							// Keeps the largest reading of the hour; unparsable values count as 0.
							// Example: readings 37.1, bad text and 38.0 give 38.0.
							for(int m = 0; m < tempInfos.size(); m++){
								float t = 0;
								 try{
									 t = Float.parseFloat(tempInfos.get(m).getTemData());
								 }catch(Exception e){
									 
								 }
								
								 if(temp < t){
									 temp = t;
								 }
							}
							
							maxTemps.set(i, temp);
						}
						
						// The chart receives the hourly maxima after each hour, so the list it
						// holds grows to 24 entries by the end of the loop.
						lineChart.setMaxTemps(maxTemps);
					}
					
					
				}
				
				
				lineChart.setDoseRecords(doseList);
				
				
				
				startTime = date + " 00:00:00";
				endTime = date + " 23:59:59";
				
				// A single query for the whole day fills the 480 slots; a later reading in the
				// same slot overwrites an earlier one.
				list = databaseUtils.getTempInfoByUserID(personsList.get(select_flag).getUserId(), startTime, endTime);
				
				if(list != null && list.size() != 0){
					for(int i = 0; i < list.size(); i++){
						String timeStr = list.get(i).getTemTime();
						// one slot per three minutes, 480 slots a day
						int time = Integer.parseInt(timeStr.subSequence(11, 13).toString()) * 20 + Integer.parseInt(timeStr.subSequence(14, 16).toString()) / 3;
						// An unparsable value falls back to 36 before unit conversion.
						float temperature = 36;
						 try{
							 temperature = Float.parseFloat(list.get(i).getTemData());
						 }catch(Exception e){
							 
						 }
						
						 // Metric 0 keeps Celsius capped at 42; otherwise the value is converted
						 // to Fahrenheit and capped at 108. These caps match the top axis labels
						 // set in setSHE and setHUA.
						 if(mySharedPreferences.getMetric() == 0){
							 if(temperature > 42){
								 temperature = 42; 
							 }
						 }else{
							 temperature = (float) Util.centigradeToFahrenheit(temperature);
							 if(temperature > 108){
								 temperature = 108;
							 }
						 }
						 
						
						tempFloats.set(time,  temperature);
					}
					
					
					// fill gaps shorter than five slots with the value before the gap
					for(int i = 0; i < tempFloats.size(); i++){
						boolean is_have = false;
						if(tempFloats.get(i) > 0){
							is_have = true;
						}
						
						if(tempFloats.get(i) == 0 || is_have){
							// Scans forward from slot i to the next positive slot. If slot i is
							// already positive, j equals i and nothing changes. If the gap is
							// shorter than five slots and i > 0, each empty slot takes the value
							// just before the gap. Example: slot 10 holds 37.0, slots 11–13 are 0
							// and slot 14 holds 37.2, so at i = 11 j is 14, the gap is 3 and slots
							// 11–13 become 37.0. Gaps of five or more, empty slots at slot 0 and
							// trailing zeros after the last reading stay 0.
							for(int j = i; j < tempFloats.size(); j++){
								if(tempFloats.get(j) > 0){
									if(j - i < 5){
										for(int x = i; x < j; x++){
											if(i > 0){
												tempFloats.set(x, tempFloats.get(i - 1));
											}
										}
									}
									
									break;
								}
							}
						}
					}
				}
			}
				
				StringBuffer sb = new StringBuffer();
				Iterator ite = tempFloats.iterator();
				while(ite.hasNext()){
					float d = (Float) ite.next();
					sb.append(d + ",");
				}
				
				Log.i("tempFloats数据 activity1", sb.toString());

				// Sent even when there are no persons, so the chart is redrawn from whatever the
				// lists currently hold.
				handler.sendEmptyMessage(1);
			}
		});
		
		thread.start();
	}

	
	/**
	 * Builds one entry per slot, with x as the slot index 0–479 and y as the temperature, then
	 * styles the line and adds the warning limit, fill and marker. The axis labels follow the unit
	 * setting. It must run on the main thread, which is why the worker goes through the handler.
	 */
	public void setChartview() {
		
		
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < tempFloats.size(); i++) {
			float a = tempFloats.get(i);
			Entry entry = new Entry(i, a);
			entries.add(entry);
		}
	
		// 每一个LineDataSet代表一条线
		LineDataSet chartDataSet = new LineDataSet(entries, "温度");
	
		LineData chartData = new LineData(chartDataSet);
		
		
		lineChart.setData(chartData);
		lineChartManager.initLineDataSet(chartDataSet, getResources().getColor(R.color.item_green), LineDataSet.Mode.HORIZONTAL_BEZIER);
		
		// The warning temperature is stored as a string in preferences and drawn as a horizontal
		// limit line.
		float warn = Float.parseFloat(mySharedPreferences.getWainTemp());
		lineChartManager.setHighLimitLine(warn, "高温警告", getResources().getColor(R.color.item_green));
		
		Drawable drawable = getResources().getDrawable(R.drawable.fade_blue);
		lineChartManager.setChartFillDrawable(drawable);
		
		lineChartManager.setMarkerView(this);
		
		if(mySharedPreferences.getMetric() == 0){
			setSHE();
		}else{
			setHUA();
		}
	}
	
	/**
	 * Eleven Celsius labels from 42 down to 32 in steps of 1.
	 */
	void setSHE(){
		
		tv_v_one.setText("42℃");
		tv_v_two.setText("41℃");
		tv_v_three.setText("40℃");
		tv_v_four.setText("39℃");
		tv_v_five.setText("38℃");
		tv_v_six.setText("37℃");
		tv_v_seven.setText("36℃");
		tv_v_eighter.setText("35℃");
		tv_v_nine.setText("34℃");
		tv_v_ten.setText("33℃");
		tv_v_eleven.setText("32℃");
	}
	
	/**
	 * Eleven Fahrenheit labels from 108 down to 88 in steps of 2.
	 */
	void setHUA(){
		
		tv_v_one.setText("108℉");
		tv_v_two.setText("106℉");
		tv_v_three.setText("104℉");
		tv_v_four.setText("102℉");
		tv_v_five.setText("100℉");
		tv_v_six.setText("98℉");
		tv_v_seven.setText("96℉");
		tv_v_eighter.setText("94℉");
		tv_v_nine.setText("92℉");
		tv_v_ten.setText("90℉");
		tv_v_eleven.setText("88℉");
	}

	
	private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter{

		public MyFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if(personsList == null || personsList.size() == 0){
				return 0;
			}else{
				if(personsList.size() <= 3){
					return personsList.size();
				}else{
					return 3;
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each of the three page fragments is created on first use. Its userId is set from the
			// person at the same index every time the pager asks for it.
			switch(position){
			case 0:
				if(fragment_one == null){
					fragment_one = new Fragment_one();
					
				}
				fragment_one.userId = personsList.get(position).getUserId();
				return fragment_one;
			case 1:
				if(fragment_two == null){
					fragment_two = new Fragment_one();
				}
				
				fragment_two.userId = personsList.get(position).getUserId();
				return fragment_two;
			case 2:
				if(fragment_three == null){
					fragment_three = new Fragment_one();
				}
				fragment_three.userId = personsList.get(position).getUserId();
				return fragment_three;
			default:
				Log.i("tag", "return null  position:" + position);
				return null;
			}
		}
		
		@Override
		public int getItemPosition(Object object) {
			
			// Returning POSITION_NONE for Fragment_one instances makes notifyDataSetChanged
			// recreate the pages, so they pick up the reloaded person list.
			String title = object.getClass().getName();
			if(title.equals(Fragment_one.class.getName()) || title.equals(Fragment_one.class.getName())){
				return POSITION_NONE;
			}else{
				return super.getItemPosition(object);
			}
		}
		
	}

	
	TextView tv_v_one;
	TextView tv_v_two;
	TextView tv_v_three;
	TextView tv_v_four;
	TextView tv_v_five;
	TextView tv_v_six;
	TextView tv_v_seven;
	TextView tv_v_eighter;

	TextView tv_v_nine;
	TextView tv_v_ten;
	TextView tv_v_eleven;
	
	void addText(){
		tv_v_one = (TextView) findViewById(R.id.tv_one);
		tv_v_two = (TextView) findViewById(R.id.tv_two);
		tv_v_three = (TextView) findViewById(R.id.tv_three);
		tv_v_four = (TextView) findViewById(R.id.tv_four);
		tv_v_five = (TextView) findViewById(R.id.tv_five);
		tv_v_six = (TextView) findViewById(R.id.tv_six);
		tv_v_seven = (TextView) findViewById(R.id.tv_seven);
		tv_v_eighter = (TextView) findViewById(R.id.tv_eighter);
		tv_v_nine = (TextView) findViewById(R.id.tv_nine);
		tv_v_ten = (TextView) findViewById(R.id.tv_ten);
		tv_v_eleven = (TextView) findViewById(R.id.tv_eleven);
	}
	
	Toast toast = null;
	
	double density;
	/**
	 * Cancels any toast still showing so only the newest message is visible, then shows it with
	 * the custom layout, centred vertically and filling the width.
	 */
	void showToast(String message){
		if(toast != null){
			toast.cancel();
		}
		LayoutInflater inflater = Activity_0.this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastshow, null);
		TextView toast_tv = (TextView) layout.findViewById(R.id.toastshow);
		toast_tv.setText(message);
		
		toast= new Toast(Activity_0.this);
		density = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(layout);
		toast.show();
	}
	/**
	 * Posts a dose record of type 1, stamped with the first 16 characters of the current formatted
	 * time, for the selected person. It returns early with a toast if there is no network.
	 */
	void save(){
		if(!Util.hasNetwork(this)){
			showToast(getString(R.string.no_network));
			return;
		}
		String str = "";
		String saveTime = com.pelvivo.utils.Util.formatTimeLongToString(System.currentTimeMillis()).substring(0, 16);
		
		
		final MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving));
		progressDialog.show();
		
		
		
		SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
		SelletixHttpClient selletixHttpClient;
		// The request carries the stored token, empty drug and symptom fields, and the selected
		// person's userId.
		String urlStr  = MyConfig.IP + "apptem/addDose";
		selletixHttpClient = new SelletixHttpClient(urlStr);
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("type", "1");
		selletixHttpProgram.add("drugsName", str + "");
		selletixHttpProgram.add("doseTime", saveTime);
		selletixHttpProgram.add("userId", personsList.get(select_flag).getUserId() + "");
		selletixHttpProgram.add("symptom", str + "");
		
		
		SelletixHttpFileProgram selletixHttpImgProgram = new SelletixHttpFileProgram();
		try {
			selletixHttpImgProgram.add("file", File.createTempFile("123", "123"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("tag", "update 1111111");
		selletixHttpClient.postFile(selletixHttpProgram, selletixHttpImgProgram, new SelletixHttpUploadCallBack() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("tag", "userId:" + select_flag + "reString:" + response);
				try {
					JSONObject result = new JSONObject(response);
					// Only status 200 counts as success: the record returned in data is stored
					// locally under the selected person, so the refreshed chart shows it. Any
					// other status or a JSON error shows the failure toast.
					if(result.getInt("status") == 200){
						JSONObject jobj = result.getJSONObject("data");
						String createTime = jobj.getString("createTime");
						String systemTime = jobj.getString("systemTime");
						String doseTime = jobj.getString("doseTime");
						String notePic = jobj.getString("notePic");
						String createDate = jobj.getString("createDate");
						int doseId = jobj.getInt("doseId");
						int type = jobj.getInt("type");
						
						String symptom = jobj.getString("symptom");
						String drugsName = jobj.getString("drugsName");
						
						CoolingRecordInfo coolingRecordInfo = new CoolingRecordInfo();
						coolingRecordInfo.setCreateDate(createDate);
						coolingRecordInfo.setCreateTime(createTime);
						coolingRecordInfo.setDoseTime(doseTime);
						coolingRecordInfo.setDrugsName(drugsName);
						coolingRecordInfo.setNotePic(notePic);
						coolingRecordInfo.setSymptom(symptom);
						coolingRecordInfo.setSystemTime(systemTime);
						coolingRecordInfo.setDoseId(doseId);
						coolingRecordInfo.setType(type);
						coolingRecordInfo.setUserId(personsList.get(select_flag).getUserId());
						
						databaseUtils.saveCoolingRecordInfo(coolingRecordInfo);
						
						updateAllUI();
						
						showSuccessDialog(getResources().getString(R.string.save_success));
					}else{
						showToast(getResources().getString(R.string.save_fail));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.save_fail));
				}
			}

			@Override
			public void onFailure(String url, IOException e) {
				// The progress dialog is dismissed on every outcome before any message is shown.
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.save_fail));
			}

			@Override
			public void onProgress(float progress) {

			}
		});
	}
	
	
	
	void showSuccessDialog(String content){
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setContent(content);
		myDialog.getLeftButton().setText(getText(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				myDialog.dismiss();
			}
		});
		
		myDialog.show();
	}
	
	
	OrientationEventListener mOrEventListener;
	
	private void startOrientationChangeListener() {
        // Turns raw sensor angles into 0, 90, 180 or 270 using 45-degree bands, and acts only when
        // the band changes. Example: 100 becomes 90 and 300 becomes 270; any angle outside 0–360
        // falls to 0.
        mOrEventListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int rotation) {

            	if(stopListener){
            		return;
            	}
            	
                if (((rotation >= 0) && (rotation <= 45)) || (rotation > 315)) {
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
                if (rotation == mrotation) {
                    return;
                }
                mrotation = rotation;
                // Turned sideways while the home tab shows: the landscape chart of the selected person.
                if ((mrotation == 90 || mrotation == 270) && canHorizon && !application.IsHorzonta && personsList != null) {
                    application.IsHorzonta = true;
                    startActivity(new Intent(Activity_0.this, HorizontalActivity.class).putExtra(HorizontalActivity.USERID, personsList.get(select_flag).getUserId()));
                }
 
            }
        };
        mOrEventListener.enable();
    }
	
	
	int mrotation;
	boolean stopListener;
	/**
	 * Besides disabling the listener, sets stopListener so any callback still delivered returns at
	 * once.
	 */
	public void stopOrientationChangeListener(){
		stopListener = true;
		mOrEventListener.disable();
	}
	
	
	/**
	 * Page animation for a ViewPager: pages left of centre slide normally, while a page to the
	 * right fades and shrinks in place. Example: at position 0.5 it has alpha 0.5, a shift of half
	 * the page width back to the left, and scale 0.75 + 0.25 * 0.5 = 0.875.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;
		 
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	 
	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	 
	        } else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);
	 
	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);
	 
	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);
	 
	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE
	                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);
	 
	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }

	}
	
	
	@Override
	protected void onPause() {
		Log.e("tag", "activity_0 onPause"); 
		super.onPause();
		// While paused, the orientation listener and the screenshot handler do nothing.
		canHorizon = false;
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * True between onResume and onPause; gates the landscape launch and screenshot handling.
	 */
	boolean canHorizon = true;
}
