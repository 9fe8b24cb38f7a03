/*
 * Screen for adding or editing a timed reminder with a name, a message, a list of daily times, and
 * a day count chosen from labels 1 to 7. The times live in arrayList as four-digit "HHmm" strings.
 * The grid adapter shows them plus a trailing add cell. Two bottom popups report hour, minute and
 * day choices into buffHour, buffMin and buffNum through shared listeners. save() checks the input
 * and posts it to the server. On a 200 reply it stores the returned record through DataBaseUtil,
 * broadcasts to MyService, and shows a dialog whose button closes the screen.
 */
package com.pelvivo.usercenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.AlarmInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.SelectNameModePopupWindow;
import com.pelvivo.view.SelectTimePicPopupWindow;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindSetActivity extends BaseActivity {
	TextView tv_alarm_times;
	GridView gridView;
	RelativeLayout rl_gridview;
	EditText edt_name,edt_content;
	AlarmInfo alarmInfo;
	String [] alarmTimes=null;
	MySharedPreferences mySharedPreferences;
	DataBaseUtil dataBaseUtil;
	/**
	 * Intent extra key for the mode. init loads an AlarmInfo from the VALUE extra only when this
	 * is 1; any other value starts with an empty form.
	 */
	public static String AddOrUpdateRemind="addorupdateremind";// 界面标志
	public static String VALUE="value"; // 传递参数容器标识
	/**
	 * With 0, save sends a new reminder with an empty alarmId. Any other value makes save read id
	 * and status from alarmInfo, which init fills only when the mode is 1.
	 */
	int updateMode=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remindset);
		mySharedPreferences=MySharedPreferences.getInstance(this);
		dataBaseUtil=DataBaseUtil.getInstance(this);
		init();
	}
	void init(){
		// Labels for the day popup. buffNum indexes this array, so it must stay within 0..6.
		alarmTimes=new String[]{"1","2","3","4","5","6","7"};
		tv_alarm_times=(TextView)findViewById(R.id.tv_alarm_times);
		rl_gridview=(RelativeLayout)findViewById(R.id.rl_gridview);
		edt_name=(EditText)findViewById(R.id.edt_name);
		gridView=(GridView)findViewById(R.id.gridview);
		// The adapter field is initialized before onCreate runs, so it can be attached before
		// arrayList is filled. Later fills call notifyDataSetChanged.
		gridView.setAdapter(adapter);

		edt_content=(EditText)findViewById(R.id.edt_msg);
		// buffNum is still 0 here, so the label starts at "1" unless edit mode replaces it below.
		tv_alarm_times.setText(alarmTimes[buffNum].toString());
		//默认当前时间
		buffHour=Util.formatTimeByHH(System.currentTimeMillis());
		buffMin=Util.formatTimeM(System.currentTimeMillis());
		Intent intent=getIntent();
		updateMode=intent.getIntExtra(AddOrUpdateRemind, 0);
		if(updateMode==1){
			alarmInfo=(AlarmInfo)intent.getSerializableExtra(VALUE);
			edt_name.setText(alarmInfo.getAlarmTitle());
			edt_content.setText(alarmInfo.getAlarmDetail());
			// The stored time string is a ";"-separated list of "HH:mm" entries. Each entry
			// becomes "HHmm" by dropping the colon at index 2; for example, "08:30;20:00" gives
			// "0830" and "2000".
			if(alarmInfo.getAlarmTime()!=null&&!alarmInfo.getAlarmTime().equals("")){
				String [] times=alarmInfo.getAlarmTime().split(";");
				for(int i=0;i<times.length;i++){
					String time=times[i];
					arrayList.add(time.substring(0,2)+time.substring(3));
				}
				adapter.notifyDataSetChanged();
			}
			// alarmDays holds the label value 1..7, so subtracting one gives the index. For
			// example, 3 becomes index 2, which is labelled "3".
			buffNum=alarmInfo.getAlarmDays()-1;
			Log.e("tag", "buffNum:"+buffNum+" alarmInfo.getAlarmDays():"+alarmInfo.getAlarmDays());
			tv_alarm_times.setText(alarmTimes[buffNum].toString());
		}
	}
	public void backAction(View view){
		finish();
	}
	public void SaveAction(View view){
		save();
	}
	/**
	 * Opens the day popup at the current buffNum. Its OK button updates the label through
	 * itemsOnClick.
	 */
	public void AlarmAction(View view){
		showSelectNameModePopupWindow(buffNum,alarmTimes);
	}
	//保存
	void save(){
		// The checks run in order (name, times, network). The first failure shows a toast and
		// returns before any request is built.
		if(TextUtils.isEmpty(edt_name.getText())){
			showToast(getString(R.string.name_null).toString());
			return;
		}
		if(arrayList.size()==0){
			showToast(getString(R.string.please_remind_time).toString());
			return;
		}
		if(!Util.hasNetwork(this)){
			showToast(getString(R.string.no_network).toString());
			return;
		}
		// Builds alarmTime in the same "HH:mm;HH:mm" form that init parses.
		StringBuffer sbFormTime = new StringBuffer();
		if(arrayList.size()==0){
			sbFormTime.append(arrayList.get(0).substring(0, 2)+":"+arrayList.get(0).substring(2));
		}else{
			// Copies the result of Util.sortAscending and writes each "HHmm" entry as "HH:mm",
			// putting ";" before every entry after the first. For example, "0805","0930" gives
			// "08:05;09:30".
			List<String> list=new ArrayList<String>();
			list.addAll(Util.sortAscending(arrayList));
			for(int i=0;i<list.size();i++){
				if(i==0){
					sbFormTime.append(list.get(i).substring(0, 2)+":"+list.get(i).substring(2));
				}else{
					sbFormTime.append(";"+list.get(i).substring(0, 2)+":"+list.get(i).substring(2));
				}
			}
		}
		// The dialog stays up until one of the two callbacks below dismisses it.
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving).toString());
		progressDialog.show();
		SelletixHttpProgram program=new SelletixHttpProgram();
		program.add("token", mySharedPreferences.getToken());
		program.add("alarmTitle", edt_name.getText().toString());
		program.add("alarmDetail",edt_content.getText().toString());
		program.add("alarmTime", ""+sbFormTime.toString());
		// updateMode 0 creates a fresh AlarmInfo with an empty id and status "0", so the server
		// assigns the id.
		if(updateMode==0){//增加
			alarmInfo=new AlarmInfo();
			program.add("alarmId","");
			program.add("alarmStatus", "0");

		}else{
			// Edit mode sends the id and status of the reminder passed in through the VALUE extra.
			program.add("alarmId", ""+alarmInfo.getAlarmId());
			program.add("alarmStatus", ""+alarmInfo.getAlarmStatus());
		}
		// beginTime is always the moment of saving, in edit mode too.
		program.add("beginTime", Util.formatTimeLongToString(System.currentTimeMillis()));
		// alarmDays goes out as the index buffNum, e.g. 2 for the label "3". The local record
		// below stores the label value instead.
		program.add("alarmDays", ""+buffNum);
		SelletixHttpClient httpClient=new SelletixHttpClient(MyConfig.IP+"appmember/drugRemind");
		httpClient.postAsync(program, new SelletixHttpCallBack() {

			@Override
			public void onResponse(String responseString) {
				progressDialog.dismiss();
				Log.e("tag", "reString:"+responseString);
				try {
					JSONObject json=new JSONObject(responseString);
					// Only status 200 counts as success. Any other status, or a reply missing one
					// of the fields read below, ends in the save_fail toast through the catch.
					if(json.getInt("status")==200){
						JSONObject jsonData=json.getJSONObject("data");
						int alarmId=jsonData.getInt("alarmId");
						String beginTime=jsonData.getString("beginTime");
						String alarmTime=jsonData.getString("alarmTime");
						int alarmStatus=jsonData.getInt("alarmStatus");
						// Server values (id, begin time, times, status) and the current form text
						// overwrite alarmInfo. In add mode this is the fresh object made before
						// the request.
						alarmInfo.setAlarmTitle(edt_name.getText().toString());
						alarmInfo.setAlarmId(alarmId);
						alarmInfo.setAlarmDetail(edt_content.getText().toString());
						alarmInfo.setStartTime(beginTime);
						// Stores the label rather than the index: buffNum 2 yields 3.
						alarmInfo.setAlarmDays(Integer.parseInt(alarmTimes[buffNum].toString()));
						alarmInfo.setAlarmStatus(alarmStatus);
						alarmInfo.setAlarmTime(alarmTime);
						// The record is written to the database before the broadcast, so a
						// receiver that reads the database finds it.
						dataBaseUtil.saveAlarmInfo(alarmInfo);
						Intent data=new Intent(MyService.ACTION_MYSERVICE);
						data.putExtra(MyService.VALUE_TAG, 6);
						RemindSetActivity.this.sendBroadcast(data);
						// The screen closes only when the user confirms this dialog.
						showSuccessDialog(getString(R.string.save_success).toString());
					}else{
						showToast(getString(R.string.save_fail).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.save_fail).toString());
				}
			}

			@Override
			public void onFailure(String msg, IOException exception) {
				progressDialog.dismiss();
				showToast(getString(R.string.save_fail).toString());
			}
		});

	}
	/**
	 * Shows msg under the Saved title. The single button dismisses the dialog, finishes the
	 * activity and plays the slide-back animation.
	 */
	void showSuccessDialog(String msg){
		final MyDialog myDialog=new MyDialog(this);
		myDialog.setTitle(getString(R.string.Saved).toString());
		myDialog.setContent(msg);
		myDialog.getLeftButton().setText(getString(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				RemindSetActivity.this.finish();
				RemindSetActivity.this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}
	void updateUI(){
		// Sizes the grid container to fit every cell. (size+3)/3 equals ceil((size+1)/3), which
		// counts the times plus the add cell at three per row, with each row 60dp scaled by
		// density. For example, 2 times give 1 row and 3 times give 2 rows.
		float density=getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)rl_gridview.getLayoutParams();
		int v=(arrayList.size()+3)/3;
		int h=(int)(v*60*density);
		layoutParams.height=h;
	}
	SelectTimePicPopupWindow selectTimePicPopupWindow;
	SelectNameModePopupWindow selectNameModePopupWindow;
	/**
	 * Times in the order they were added, each as "HHmm".
	 */
	ArrayList<String> arrayList=new ArrayList<String>();//存储选择的时间
	/**
	 * The cell count is one more than the number of times; the last cell holds the add button.
	 */
	BaseAdapter adapter=new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			View view=convertView;
			if(view==null){
				holder=new ViewHolder();
				view=LayoutInflater.from(RemindSetActivity.this).inflate(R.layout.time_item, null);
				holder.tv_time=(TextView)view.findViewById(R.id.tv_time);
				holder.btn_remove=(ImageView)view.findViewById(R.id.btn_remove);
				holder.btn_add=(Button)view.findViewById(R.id.btn_add);
				view.setTag(holder);
			}else {
				holder=(ViewHolder)view.getTag();
			}
			// Listeners and position tags are set again on every bind because a recycled view may
			// now stand for another position.
			holder.btn_remove.setOnClickListener(itemClickListener);
			holder.btn_add.setOnClickListener(itemClickListener);
			holder.btn_remove.setTag(position);
			holder.btn_add.setTag(position);

			// The position equal to size is the trailing add cell. When the list is empty, that is
			// the only cell.
			if(arrayList!=null&&arrayList.size()>0){
				if(position!=arrayList.size()){
					holder.tv_time.setVisibility(View.VISIBLE);
					holder.btn_remove.setVisibility(View.VISIBLE);
					holder.btn_add.setVisibility(View.GONE);
					// Shows "HHmm" as "HH:mm", e.g. "0830" as "08:30".
					String text=arrayList.get(position).substring(0, 2)+":"+arrayList.get(position).substring(2);
					holder.tv_time.setText(text);
				}else{// 显示添加按钮
					holder.tv_time.setVisibility(View.GONE);
					holder.btn_remove.setVisibility(View.GONE);
					holder.btn_add.setVisibility(View.VISIBLE);
				}
			}else{
				holder.tv_time.setVisibility(View.GONE);
				holder.btn_remove.setVisibility(View.GONE);
				holder.btn_add.setVisibility(View.VISIBLE);
			}
			return view;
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
			if(arrayList!=null){
				return arrayList.size()+1;
			}else{
				return 1;
			}
		}
		View.OnClickListener itemClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Integer tag set in getView unboxes to an int. The remove below therefore
				// calls ArrayList.remove(int) and deletes by index.
				int position_select=(int)(v.getTag());
				Log.i("tag", "position_select:"+position_select);
				switch (v.getId()) {
				case R.id.btn_remove:
					arrayList.remove(position_select);
					notifyDataSetChanged();
					break;
				case R.id.btn_add: //添加时间选择
					// Resets the popup start to the current time, so confirming without scrolling
					// adds the time of the tap.
					buffHour=Util.formatTimeByHH(System.currentTimeMillis());
					buffMin=Util.formatTimeM(System.currentTimeMillis());
					showSelectTimePicPopupWindow(buffHour,buffMin);
					break;

				default:
					break;
				}
			}
		};

		// Every data change also resizes the grid container through updateUI.
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			updateUI();
		}
	};
	private class ViewHolder{
		TextView tv_time;
		ImageView btn_remove;
		Button btn_add;
	}
	/**
	 * Hour and minute shown in the time popup. init and the add button overwrite these defaults
	 * with the current time, and valueChangeListener tracks scrolling.
	 */
	int buffHour=5;
	int buffMin=29;
	/**
	 * Creates a new popup on each call and keeps it in the field so the OK handler can dismiss it.
	 */
	void showSelectTimePicPopupWindow(int Hour,int Min){
		selectTimePicPopupWindow=new SelectTimePicPopupWindow(this, itemsOnClick,valueChangeListener,Hour,Min);
		selectTimePicPopupWindow.showAtLocation((View) findViewById(R.id.activity_remind_set), Gravity.BOTTOM, 0, 0);
	}
	/**
	 * Index of the selected day label, 0..6. valueChangeListener writes it; the label, init and
	 * save read it.
	 */
	int buffNum=0;
	void showSelectNameModePopupWindow(int num,String [] title){
		selectNameModePopupWindow=new SelectNameModePopupWindow(this, itemsOnClick,valueChangeListener,num,title);
		selectNameModePopupWindow.showAtLocation((View) findViewById(R.id.activity_remind_set), Gravity.BOTTOM, 0, 0);
	}
	/**
	 * Shared by both popups; the view id tells the time OK button from the day OK button.
	 */
	View.OnClickListener itemsOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id=v.getId();
			switch (id) {
			case R.id.btn_setting_selecttime_ok:
				// Util.twoDigits presumably pads to two digits, producing the "HHmm" form that
				// substring(0,2) and substring(2) rely on. Duplicate times are not filtered out.
				String str=Util.twoDigits(buffHour)+Util.twoDigits(buffMin);
				// Appends the time, then refreshes, which also grows the grid through updateUI.
				arrayList.add(str);
				adapter.notifyDataSetChanged();
				selectTimePicPopupWindow.dismiss();
				break;
			case R.id.btn_setting_selectalarmtimes_ok:
				// buffNum was already updated by valueChangeListener while scrolling, so OK only
				// shows the label.
				tv_alarm_times.setText(alarmTimes[buffNum].toString());
				selectNameModePopupWindow.dismiss();
				break;
			default:
				break;
			}
		}
	};
	//监听事件
	NumberPicker.OnValueChangeListener valueChangeListener=new NumberPicker.OnValueChangeListener() {
		// Any picker other than the hour and minute pickers is taken as the day picker, so its
		// value goes to buffNum.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if(picker.getId()==R.id.numberPicker_setting_hours){
				buffHour=newVal;
			}else if(picker.getId()==R.id.numberPicker_setting_mins){
				buffMin=newVal;
			}else{
				buffNum=newVal;
			}
		}
	};
	//调用气泡提示
	Toast toast = null;
	double density;
	/**
	 * The annotation silences lint's check that setDuration receives a Toast LENGTH_ constant.
	 */
	@SuppressLint("WrongConstant")
	void showToast(String content){
		// Cancels the previous toast so a new message replaces it instead of waiting behind it.
		if(toast != null){
			toast.cancel();
		}
		View toastRoot = getLayoutInflater().inflate(R.layout.toastshow,null);
		((TextView)toastRoot.findViewById(R.id.toastshow)).setText(content);;
		toast=new Toast(this);
		density=this.getResources().getDisplayMetrics().density;
		// Full-width, vertically centered toast that uses the custom toastshow layout as its view.
		toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(toastRoot);
		toast.show();
	}
}
