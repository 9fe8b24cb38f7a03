/*
 * Shows a list of cooling and medicine dose records and lets the user expand, edit or remove them.
 * getView fills each row from the shared record list. Cooling rows (type 1) show only their time.
 * Other rows show symptom and drug grids, an optional photo and an expand toggle whose state lives
 * in position_down_flag. Changes to the data or to the expanded row are followed by
 * notifyDataSetChanged, which also resizes the list view to fit its rows. One click listener
 * serves both the row buttons and the date/time popup. Cooling-time edits and all removals go to
 * the server through updateCoolingTime, and only a 200 status changes the local database and list.
 */
package com.pelvivo.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.home.AddMedcineActivity;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.SelectDateAndHMPicPopupWindow;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpFileProgram;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.comyouhttp.SelletixHttpUploadCallBack;
import com.selletix.customviews.SlideListView;
import com.selletix.roundimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryRecoadAdapter extends BaseAdapter {
	Context context;
	MySharedPreferences mySharedPreferences;
	/**
	 * Held by reference, not copied: setAdapterValues clears and refills this same list, so the
	 * list the caller passed in changes with it.
	 */
	List<CoolingRecordInfo> coolingRecordInfos = null;
	/**
	 * Index of the one medicine row shown expanded, or -1 when none; both getView and the height
	 * sum in notifyDataSetChanged read it.
	 */
	int position_down_flag = -1;
	/**
	 * Row picked by the last edit click; the popup's OK handler and the success callback of
	 * updateCoolingTime read it later, so it must still point at the same record when they run.
	 */
	int edit_position = -1;
	/**
	 * Row picked by the last Remove click, read again when the removal request succeeds.
	 */
	int delete_position = -1;
	/**
	 * Created anew on each cooling-row edit, and dismissed when its OK button comes back through
	 * clickListener.
	 */
	SelectDateAndHMPicPopupWindow selectDateTimePicPopuWindow;
	SlideListView listView;
	float density;

	public HistoryRecoadAdapter(Context context, SlideListView listView,
			List<CoolingRecordInfo> list) {
		super();
		this.context = context;
		this.coolingRecordInfos = list;
		this.listView = listView;
		mySharedPreferences = MySharedPreferences.getInstance(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Replaces the rows in place and collapses any expanded row, so an index from the old data
	 * can't expand an unrelated row. A null list leaves the adapter empty, which
	 * notifyDataSetChanged turns into a list height of zero.
	 */
	public void setAdapterValues(List<CoolingRecordInfo> list) {
		if (this.coolingRecordInfos != null) {
			this.coolingRecordInfos.clear();
			notifyDataSetChanged();
		}
		position_down_flag = -1;
		if (list != null) {// 添加缓存数据
			this.coolingRecordInfos.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, which the height calculation relies on.
		return this.coolingRecordInfos == null ? 0
				: this.coolingRecordInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from coolingRecordInfos directly; this adapter exposes no item or stable
		// id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder_h holder = null;
		final int position_index = position;
		View view = null;
		// Row views are recycled: a fresh one is inflated and its children cached in a
		// ViewHolder_h tag, while a reused one returns that holder, so anything set on one branch
		// below must also be set on the other to avoid showing a previous row's state.
		if (convertView == null) {
			holder = new ViewHolder_h();
			view = LayoutInflater.from(context).inflate(
					R.layout.list_item_history_medicine_cool, null);
			holder.image_cool_med = (ImageView) view
					.findViewById(R.id.image_cool_med);
			holder.tv_cool_med = (TextView) view.findViewById(R.id.tv_cool_med);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.image_edit = (ImageView) view.findViewById(R.id.image_edit);
			holder.tv_top_med = (TextView) view.findViewById(R.id.tv_top_med);
			holder.gridview_top = (GridView) view
					.findViewById(R.id.gridview_top);
			holder.gridview_down = (GridView) view
					.findViewById(R.id.gridview_down);
			holder.image_photo = (RoundedImageView) view
					.findViewById(R.id.image_photo);
			holder.image_up_down = (ImageButton) view
					.findViewById(R.id.image_up_down);
			holder.line_history_all = (LinearLayout) view
					.findViewById(R.id.line_history_all);
			holder.line_history_top = (LinearLayout) view
					.findViewById(R.id.line_history_top);
			holder.line_history_down = (LinearLayout) view
					.findViewById(R.id.line_history_down);
			holder.btn_delete = (Button) view.findViewById(R.id.btn_delete);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder_h) view.getTag();
		}
		CoolingRecordInfo coolingRecordInfo = coolingRecordInfos.get(position);
		holder.tv_time.setText(coolingRecordInfo.getDoseTime());
		// The position travels in the tag so the shared clickListener knows which record was
		// tapped.
		holder.image_edit.setTag(position_index);
		holder.image_edit.setOnClickListener(clickListener);
		// Type 1 rows are cooling entries: they hide the whole medicine detail block and show only
		// the time plus the edit and remove controls.
		if (coolingRecordInfo.getType() == 1) {
			holder.image_cool_med.setImageResource(R.drawable.ech_wljw);
			holder.tv_cool_med.setText(context
					.getText(R.string.cool_down_time));
			holder.line_history_all.setVisibility(View.GONE);
			// Edit and remove are allowed only when the record's date equals today's. parse reads
			// just the leading yyyy-MM-dd of a dose time that has hours and minutes after it, and
			// format writes it back in the same layout, so plain string equality compares days.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(Long.valueOf(System.currentTimeMillis()));
			System.out.println(today + "时间");
			try {
				Date date = sdf.parse(coolingRecordInfo.getDoseTime()
						.toString());
				String doseTime = sdf.format(date);
				System.out.println(doseTime + "时间");
				System.out.println(coolingRecordInfos.get(position)
						.getCreateTime().toString()
						+ "时间");
				if (doseTime.equals(today)) {
					holder.image_edit.setVisibility(View.VISIBLE);
					holder.btn_delete.setTag(position);
					holder.btn_delete.setOnClickListener(clickListener);
					holder.btn_delete.setText("Remove");
					holder.btn_delete.setClickable(true);
				} else {
					holder.image_edit.setVisibility(View.INVISIBLE);
					holder.btn_delete.setText("Can't Remove!");
					holder.btn_delete.setClickable(false);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			holder.image_cool_med.setImageResource(R.drawable.ech_fy);
			holder.tv_cool_med.setText(context.getText(R.string.med_edt_time));
			holder.line_history_all.setVisibility(View.VISIBLE);
			// set gridview top
			String[] top_string = coolingRecordInfo.getSymptom().split(";");

			GridViewHistoryAdapter adapter = new GridViewHistoryAdapter(context,
					holder.gridview_top, top_string);
			holder.gridview_top.setAdapter(adapter);
			adapter.setLengType(0);

			String[] middle_string = null;
			String drugsName = coolingRecordInfo.getDrugsName();
			// Drug entries are ;-separated and may carry colons, which are stripped. The cleaned
			// names feed the lower grid and are joined with 、 into the collapsed summary, so A:;B:
			// shows as A、B. With no drug names, middle_string stays null and the grid adapter is
			// given null.
			StringBuffer buffer = new StringBuffer();
			if (drugsName != null && !drugsName.equals("")) {
				middle_string = drugsName.split(";");
				for (int i = 0; i < middle_string.length; i++) {
					String drugName = middle_string[i].replace(":", "");
					middle_string[i] = drugName;
					if (i == 0) {
						buffer.append(drugName);
					} else {
						buffer.append("、" + drugName);
					}
				}
			}
			// set gridview down
			GridViewHistoryAdapter adapter1 = new GridViewHistoryAdapter(
					context, holder.gridview_down, middle_string);
			holder.gridview_down.setAdapter(adapter1);
			adapter1.setLengType(1);

			// An empty notePic hides the photo; otherwise Glide loads it center-cropped, showing
			// the default icon until it arrives.
			if (!coolingRecordInfo.getNotePic().equals("")) {
				holder.image_photo.setVisibility(View.VISIBLE);
				Glide.with(context)
						.load(coolingRecordInfo.getNotePic())
						.centerCrop()
						.placeholder(R.drawable.icon_photo_default)
						.into(holder.image_photo);
			} else {
				holder.image_photo.setVisibility(View.GONE);
			}
			// Only the row whose index equals position_down_flag shows the grids and the up arrow;
			// the others show the one-line drug summary and the down arrow.
			if (position_down_flag == position) {
				holder.line_history_down.setVisibility(View.VISIBLE);
				holder.line_history_top.setVisibility(View.GONE);
				holder.image_up_down.setImageResource(R.drawable.icon_up_top);
			} else {
				holder.tv_top_med.setText("" + buffer.toString());
				holder.line_history_down.setVisibility(View.GONE);
				holder.line_history_top.setVisibility(View.VISIBLE);
				holder.image_up_down.setImageResource(R.drawable.icon_up_down);
			}
			// The toggle also carries its row position in the tag for clickListener.
			holder.image_up_down.setTag(position_index);
			holder.image_up_down.setOnClickListener(clickListener);
			// Medicine rows follow the same today-only rule for edit and remove as cooling rows.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(Long.valueOf(System.currentTimeMillis()));
			System.out.println(today + "时间");
			try {
				Date date = sdf.parse(coolingRecordInfo.getDoseTime()
						.toString());
				String doseTime = sdf.format(date);
				System.out.println(doseTime + "时间");
				System.out.println(coolingRecordInfos.get(position)
						.getCreateTime().toString()
						+ "时间");
				if (doseTime.equals(today)) {
					holder.image_edit.setVisibility(View.VISIBLE);
					holder.btn_delete.setTag(position);
					holder.btn_delete.setOnClickListener(clickListener);
					holder.btn_delete.setText("Remove");
					holder.btn_delete.setClickable(true);
				} else {
					holder.image_edit.setVisibility(View.INVISIBLE);

					holder.btn_delete.setText("Can't Remove!");
					holder.btn_delete.setClickable(false);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return view;
	}

	/**
	 * Besides refreshing the rows, sets the list view's layout height from the rows' content, in
	 * density-independent units scaled by density. The list view's layout params must be
	 * RelativeLayout params or the cast throws.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		float density = context.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		int height = 0;
		int medicineRows = 0;
		int symptomHeight = 0;
		int drugHeight = 0;
		int expandedRows = 0;
		int collapsedRows = 0;
		int height_four = 0;
		// Each row adds a base of 70, medicine rows add 30 more, and collapsed medicine rows
		// another 50. The expanded row instead adds 60, plus 50 per symptom grid row at two per
		// row and 50 per drug grid row at three per row.
		if (getCount() > 0) {
			for (int i = 0; i < getCount(); i++) {
				if (coolingRecordInfos.get(i).getType() == 0) {
					medicineRows++;
					if (position_down_flag == i) {
						CoolingRecordInfo coolingRecordInfo_buff = coolingRecordInfos
								.get(position_down_flag);
						String symptome_string_down = coolingRecordInfo_buff
								.getSymptom();
						String[] symptome_array = symptome_string_down
								.split(";");
						int symptomRows = 0;
						if (symptome_array != null && symptome_array.length > 0) {
							// Rounds up, so 3 symptoms fill 2 rows. An empty symptom string still
							// splits into one empty element and counts as one row.
							if (symptome_array.length % 2 > 0) {
								symptomRows = symptome_array.length / 2 + 1;
							} else {
								symptomRows = symptome_array.length / 2;
							}
						}
						symptomHeight += symptomRows * 50;
						String drugName_string_down = coolingRecordInfo_buff
								.getDrugsName();
						int drugRows = 0;
						if (drugName_string_down != null
								&& !drugName_string_down.equals("")) {
							String[] drugName_array = drugName_string_down
									.split(";");
							// Same rounding for drugs at three per row: 4 names need 2 rows, and
							// no names give 0.
							if (drugName_array.length % 3 > 0) {
								drugRows = drugName_array.length / 3 + 1;
							} else {
								drugRows = drugName_array.length / 3;
							}
						}
						drugHeight += drugRows * 50;
						expandedRows = 1;
					} else {
						collapsedRows++;
					}
				}
			}
			// The photo adds 90 only when the expanded row has one.
			int photoRows = 0;
			if (position_down_flag >= 0) {
				CoolingRecordInfo coolingRecordInfo_buff = coolingRecordInfos
						.get(position_down_flag);
				if (!coolingRecordInfo_buff.getNotePic().equals("")) {
					photoRows = 1;
				}
			}
			// Worked example: 3 rows, two of them medicine, one expanded with 3 symptoms, 4 drugs
			// and a photo gives 210 + 50 + 100 + 60 + 100 + 90 + 60 = 670, which at density 2
			// becomes 1340 pixels.
			height = this.getCount() * 70 + collapsedRows * 50 + symptomHeight
					+ (expandedRows * 60) + drugHeight + photoRows * 90
					+ (medicineRows * 30);

			params.height = (int) (height * density);

		} else {
			// With no rows, the list collapses to zero height.
			height_four = (int) (density * 0);
			params.height = height_four;
			Log.e("tag", "getCount() :" + getCount() + "hight:" + params.height);
		}

	}

	/**
	 * Shared by the row controls and the date/time popup and dispatched on the clicked view's id,
	 * so ids from both layouts must stay distinct.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {

			switch (clickedView.getId()) {
			// OK in the popup builds the new time as yyyy-MM-dd HH:mm from the buff fields, with
			// buffMonth turned from zero-based back into the calendar month.
			case R.id.btn_setting_selecttime_ok:
				selectDateTimePicPopuWindow.dismiss();
				if (Util.hasNetwork(context)) {
					String newTime = buffYear
							+ "-"
							+ Util.twoDigits(buffMonth + 1)
							+ "-"
							+ Util.twoDigits(buffDay)
							+ " "
							+ Util.twoDigits(buffHour)
							+ ":"
							+ Util.twoDigits(buffMinute);
					// The fixed substring positions read year, month and day, so formatTimeYMD's
					// result must be laid out as yyyy-MM-dd.
					String current_data = Util
							.formatTimeYMD(System.currentTimeMillis());
					int currtentYear = Integer.valueOf(current_data.substring(
							0, 4));
					int currtentMonth = Integer.valueOf(current_data.substring(
							5, 7));
					int currtentDay = Integer.valueOf(current_data.substring(
							8, 10));
					// flag 0 means the picked date is after today. buffMonth is zero-based, hence
					// the comparison with currtentMonth - 1: with today in month 3, a pick of
					// buffMonth 3 (the fourth month) is rejected. Only the date is checked, so a
					// later hour today passes.
					int flag = 1;
					if (buffYear > currtentYear) {
						flag = 0;
					} else if (buffYear == currtentYear) {
						if (buffMonth > currtentMonth - 1) {
							flag = 0;
						} else if (buffMonth == currtentMonth - 1) {
							if (buffDay > currtentDay) {
								flag = 0;
							}
						}
					}
					if (flag == 0) {
						Toast.makeText(
								context,
								context.getText(R.string.date_to_big)
										.toString(), Toast.LENGTH_LONG).show();
					} else {
						if(!newTime.equals(coolingRecordInfos.get(edit_position).getDoseTime())){//修改前后的时间不相等 才去修改
							Log.e("tag", newTime);
							updateCoolingTime(newTime, 0);
						}
					}
				} else {
					Toast.makeText(context,
							context.getText(R.string.no_network).toString(),
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.image_edit:
				// Medicine rows send the whole record to AddMedcineActivity for editing; cooling
				// rows edit only their time in the popup.
				edit_position = (Integer) clickedView.getTag();
				if (coolingRecordInfos.get(edit_position).getType() == 0) {
					Intent intent = new Intent(context,
							AddMedcineActivity.class);
					intent.putExtra(MyService.VALUE_TAG,
							coolingRecordInfos.get(edit_position).getUserId());// 测量者id
					intent.putExtra(Activity_0.CHECKNUM, 5);
					intent.putExtra(AddMedcineActivity.COOLINGRECORDINFO,
							coolingRecordInfos.get(edit_position));// 数据
					context.startActivity(intent);
				} else {
					// temperture edit
					String time = coolingRecordInfos.get(edit_position)
							.getDoseTime();
					// The dose time is read at fixed positions, so it must be laid out as
					// yyyy-MM-dd HH:mm or substring and parseInt throw. The month is made
					// zero-based to match DatePicker.
					buffYear = Integer.parseInt(time.substring(0, 4));
					buffMonth = Integer.parseInt(time.substring(5, 7)) - 1;// 月
					buffDay = Integer.parseInt(time.substring(8, 10));
					buffHour = Integer.parseInt(time.substring(11, 13));
					buffMinute = Integer.parseInt(time.substring(14, 16));
					showSelectDateTimePicPopuWindow(buffYear, buffMonth,
							buffDay, buffHour, buffMinute);
				}

				break;
			case R.id.image_up_down:
				// Tapping the expanded row collapses it, and tapping another row moves the
				// expansion there, so at most one row is open.
				final int position = (Integer) clickedView.getTag();
				if (position_down_flag == position) {
					position_down_flag = -1;
				} else {
					position_down_flag = position;
				}
				HistoryRecoadAdapter.this.notifyDataSetChanged();
				break;
			case R.id.btn_delete:
				// The removal goes to the server first; the row leaves the list only when the
				// server answers with status 200.
				delete_position = (Integer) clickedView.getTag();
				if (Util.hasNetwork(context)) {
					updateCoolingTime("", 1);
				} else {
					Toast.makeText(context,
							context.getText(R.string.no_network).toString(),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Date and time under edit: seeded from the record on an edit click, changed by the popup's
	 * listeners and read when OK is pressed.
	 */
	int buffYear = 0, buffMonth = 0, buffDay = 0, buffHour = 0, buffMinute = 0,
			buffNum = 0;

	/**
	 * monthOfYear is zero-based, the same convention buffMonth keeps.
	 */
	DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			buffYear = year;
			buffMonth = monthOfYear;
			buffDay = dayOfMonth;
		}
	};

	/**
	 * 调出选择日期的泡泡页面
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	private void showSelectDateTimePicPopuWindow(int year, int month, int day,
			int hour, int minute) {
		// context must be the hosting Activity, because the popup is anchored at its activity_one
		// view. The popup's buttons report back through clickListener, and its pickers through the
		// two listeners.
		selectDateTimePicPopuWindow = new SelectDateAndHMPicPopupWindow(
				context, clickListener, onDateChangedListener,
				valueChangeListener, hour, minute
		);
		selectDateTimePicPopuWindow.showAtLocation((View) ((Activity) context)
				.findViewById(R.id.activity_one), Gravity.BOTTOM, 0, 0);
	}

	int flag = 0;
	/**
	 * Routes each picker's value into the buff field matching its id; other pickers are ignored.
	 */
	NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (picker.getId() == R.id.numberPicker_setting_hours) {
				buffHour = newVal;
			} else if (picker.getId() == R.id.numberPicker_setting_mins) {
				buffMinute = newVal;
			} else if (picker.getId() == R.id.numberPicker_setting_times) {
				buffNum = newVal;
			}
		}
	};

	/**
	 * 药品柜数据更新
	 */
	void updateCoolingTime(final String newTime, final int deleteType) {
		// deleteType 0 saves a new time for the row at edit_position, and any other value removes
		// the row at delete_position. The value is also sent as doseStatus, while the other fields
		// are copied from the chosen record.
		int position = edit_position;
		final MyProgressDialog progressDialog = new MyProgressDialog(context);
		if (deleteType == 0) {
			position = edit_position;
			progressDialog.setContent(context.getText(R.string.saving)
					.toString());
		} else {
			position = delete_position;
			progressDialog.setContent(context.getText(R.string.removing)
					.toString());
		}
		progressDialog.show();
		SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("userId",
				coolingRecordInfos.get(position).getUserId() + "");
		selletixHttpProgram.add("doseId",
				coolingRecordInfos.get(position).getDoseId() + "");
		selletixHttpProgram.add("type",
				coolingRecordInfos.get(position).getType() + "");
		selletixHttpProgram.add("drugsName",
				coolingRecordInfos.get(position).getDrugsName() + "");

		// An edit sends the new time; a removal resends the stored one.
		if (deleteType == 0) {
			selletixHttpProgram.add("doseTime", newTime);
		} else {
			selletixHttpProgram.add("doseTime",
					coolingRecordInfos.get(position).getDoseTime());
		}

		selletixHttpProgram.add("symptom",
				coolingRecordInfos.get(position).getSymptom() + "");
		selletixHttpProgram.add("doseStatus", deleteType + "");
		SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP
				+ "apptem/updateDose");
		// The request goes out as multipart with an empty temporary file under the key file. If
		// creating that file fails, the part is left out and the request is still sent.
		SelletixHttpFileProgram fileProgram = new SelletixHttpFileProgram();
		File tmp = null;
		try {
			tmp = File.createTempFile("123", "123");
			fileProgram.add("file", tmp);// 随便写一个参数
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("tag", "update 1111111");
		selletixHttpClient.postFile(selletixHttpProgram, fileProgram,
				new SelletixHttpUploadCallBack() {

					@Override
					public void onResponse(String reString) {
						// The dialog is closed before parsing, so it goes away on every response.
						progressDialog.dismiss();
						Log.e("tag", "reString:" + reString);
						try {
							JSONObject jsonObject = new JSONObject(reString);
							int status = jsonObject.getInt("status");
							if (status == 200) {
								DataBaseUtil dataBaseUtil = DataBaseUtil
										.getInstance(context);
								// An edit compares the year, month and day of the new and old
								// times.
								if (deleteType == 0) {// 修改成功
									int yearNow = Integer.parseInt(newTime
											.substring(0, 4));
									int monthNow = Integer.parseInt(newTime
											.substring(5, 7));
									int dayNow = Integer.parseInt(newTime
											.substring(8, 10));
									int year = Integer
											.parseInt(coolingRecordInfos.get(
													edit_position)
													.getDoseTime()
													.substring(0, 4));
									int month = Integer
											.parseInt(coolingRecordInfos.get(
													edit_position)
													.getDoseTime()
													.substring(5, 7));
									int day = Integer
											.parseInt(coolingRecordInfos.get(
													edit_position)
													.getDoseTime()
													.substring(8, 10));
									if (yearNow == year && monthNow == month
											&& dayNow == day) {// 如果修改的时间在同一天的同一条数据
										coolingRecordInfos.get(edit_position)
												.setDoseTime(newTime);
										dataBaseUtil
												.saveCoolingRecordInfo(coolingRecordInfos
														.get(edit_position));
										Toast.makeText(
												context,
												context.getText(
														R.string.save_success)
														.toString(),
												Toast.LENGTH_SHORT).show();
									} else {
										// A move to another day removes the record from the local
										// database and from this list.
										dataBaseUtil
												.deleteCoolingRecords(coolingRecordInfos
														.get(edit_position));
										coolingRecordInfos.remove(edit_position);
										// The expanded index follows its row: cleared when that row
										// goes, one less when a row above it goes.
										if (position_down_flag == edit_position) {
											position_down_flag = -1;
										} else if (position_down_flag > edit_position) {
											position_down_flag--;
										}
										listView.deleteItem();
										Toast.makeText(
												context,
												context.getText(
														R.string.save_success)
														.toString(),
												Toast.LENGTH_SHORT).show();
									}
									HistoryRecoadAdapter.this
											.notifyDataSetChanged();
								} else {// 删除成功
									// Removal succeeded: the record leaves the database, the list
									// and the slide view.
									dataBaseUtil
											.deleteCoolingRecords(coolingRecordInfos
													.get(delete_position));
									coolingRecordInfos.remove(delete_position);
									// Example: with row 4 expanded, removing row 2 makes it row 3,
									// while removing row 4 itself collapses it.
									if (position_down_flag == delete_position) {
										position_down_flag = -1;
									} else if (position_down_flag > delete_position) {
										position_down_flag--;
									}
									listView.deleteItem();
									Toast.makeText(
											context,
											context.getText(
													R.string.delete_success)
													.toString(),
											Toast.LENGTH_SHORT).show();
									HistoryRecoadAdapter.this
											.notifyDataSetChanged();
								}
							} else {
								// A non-200 status only shows a save or removal failure message;
								// local data stays as it was.
								if (deleteType == 0) {
									Toast.makeText(
											context,
											context.getText(R.string.save_fail)
													.toString(),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											context,
											context.getText(R.string.fail)
													.toString(),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							// A body that isn't JSON, or that lacks status, counts as a failure.
							e.printStackTrace();
							if (deleteType == 0) {
								Toast.makeText(
										context,
										context.getText(R.string.save_fail)
												.toString(), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										context,
										context.getText(R.string.fail)
												.toString(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}

					@Override
					public void onProgress(float progress) {
					}

					@Override
					public void onFailure(String url, IOException e) {
						// Network failure: closes the dialog and reports, leaving local data
						// unchanged.
						progressDialog.dismiss();
						if (deleteType == 0) {
							Toast.makeText(
									context,
									context.getText(R.string.save_fail)
											.toString(), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									context,
									context.getText(R.string.fail).toString(),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Child views of one inflated row, cached in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder_h {
		Button btn_delete;
		GridView gridview_down;
		GridView gridview_top;
		ImageView image_cool_med;
		ImageView image_edit;
		RoundedImageView image_photo;
		ImageButton image_up_down;
		LinearLayout line_history_all;
		LinearLayout line_history_down;
		LinearLayout line_history_top;
		TextView tv_cool_med;
		TextView tv_time;
		TextView tv_top_med;
	}

}
