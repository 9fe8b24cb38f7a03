/*
 * Lets the user enter or edit one dosing record: a date and time, symptoms chosen from stored ones
 * plus optional free text, a list of medicines with counts and units, and an optional cropped
 * photo. init reads the launch intent and sets up either a new record or an edit of a passed
 * CoolingRecordInfo. getSymptomInfo then loads stored symptoms and marks those already in the
 * record. Medicines pass between screens as "name:num:mode" entries joined by ";": AddMedcine
 * sends them out and the broadcast receiver reads them back. SaveAction calls save (addDose) or
 * updateCooling (updateDose); both validate, upload a file part and store the returned record
 * locally.
 */
package com.pelvivo.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.SymptomInfo;
import com.pelvivo.entity.MedicineInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.ActionSheet;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.SelectDatePicPopupWindow;
import com.pelvivo.view.SelectNameModePopupWindow;
import com.pelvivo.view.SelectTimePicPopupWindow;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpFileProgram;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.comyouhttp.SelletixHttpUploadCallBack;
import com.selletix.customviews.SlideListView;
import com.selletix.roundimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMedcineActivity extends BaseActivity {
	EditText edt_symptom;
	GridView gridView;
	SlideListView listview;
	List<SymptomInfo> symptomInfos = null;
	/**
	 * Backing list for list_adapter. The code only clears, fills and edits it in place and never
	 * reassigns it, so the adapter and the receiver always share the same list object.
	 */
	ArrayList<MedicineInfo> medicineInfos = new ArrayList<MedicineInfo>();
	ArrayList<Integer> symptomFlags = new ArrayList<Integer>();
	/**
	 * The receiver listens for this action and reads DRUGESINFO as a "name:num:mode;..." string.
	 * DRUGESTIME is a time string read when checkNum is 4. COOLINGRECORDINFO carries the
	 * serialized record being edited when checkNum is 5.
	 */
	public static String ACTION_RESULTINFO = "com.pelvivo.smartech.addmed.drugesinfo";
	public static String DRUGESTIME = "drugestime";
	public static String DRUGESINFO = "drugesinfo";
	public static String COOLINGRECORDINFO = "coolingRecordInfo";
	/**
	 * Replaces the whole medicine list with the entries in the broadcast string. The list is
	 * cleared and redrawn first, so a null or empty string leaves it empty. Entries that
	 * parseMedicineInfo rejects are dropped one by one rather than failing the whole update.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (action.equals(ACTION_RESULTINFO)) {
				String drugesinfo = intent.getStringExtra(DRUGESINFO);
				if (medicineInfos != null) {
					medicineInfos.clear();
					list_adapter.notifyDataSetChanged();
				}
				ArrayList<MedicineInfo> medicineInfos2 = new ArrayList<MedicineInfo>();
				if (drugesinfo != null && !drugesinfo.equals("")) {
					String[] info_arr = drugesinfo.split(";");
					for (int i = 0; i < info_arr.length; i++) {
						MedicineInfo medicineInfo = parseMedicineInfo(info_arr[i]);
						if (medicineInfo != null) {
							medicineInfos2.add(medicineInfo);
						}
					}
					medicineInfos.addAll(medicineInfos2);
					list_adapter.notifyDataSetChanged();
				}
			}
		}
	};
	String action = "";
	int userId = 0;

	/**
	 * Splits one entry on ":" and needs at least three parts with an integer count, otherwise it
	 * returns null. Parts past the third are ignored: "A:2:X:extra" gives name A, count 2, mode X,
	 * while "A:two:X" and "A:2" give null. A colon inside the name shifts the later parts.
	 */
	private MedicineInfo parseMedicineInfo(String entry) {
		String[] parts = entry.split(":");
		if (parts.length < 3) {
			return null;
		}
		int num;
		try {
			num = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			return null;
		}
		MedicineInfo medicineInfo = new MedicineInfo();
		medicineInfo.setName(parts[0]);
		medicineInfo.setNum(num);
		medicineInfo.setMode(parts[2]);
		return medicineInfo;
	}
	// 5 为修改已有退热记录，其他值为新增记录
	int checkNum = 2;

	RoundedImageView image_photo;

	/**
	 * The order of steps matters. The database and preferences helpers must exist before init and
	 * getSymptomInfo use them. init must run before getSymptomInfo so that checkNum,
	 * symptomStrings and edt_symptom are set when stored symptoms are marked. The receiver
	 * registered here is removed in onDestroy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addmedcine);
		dataBaseUtil = DataBaseUtil.getInstance(this);
		mySharedPreferences = MySharedPreferences.getInstance(this);
		initFile();
		init();
		getSymptomInfo();
		registerReceiver(receiver, new IntentFilter(ACTION_RESULTINFO));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	Button btn_ymd;
	Button btn_hm;

	/**
	 * Reads the launch extras and fills the date and time buttons. Every time string is sliced at
	 * fixed offsets, so it must follow a "yyyy-MM-dd HH:mm" layout: year 0–4, month 5–7, day 8–10,
	 * hour 11–13, minute 14–16. The month is stored zero-based, hence the -1, to match Calendar
	 * and the DatePicker.
	 */
	void init() {
		// Unit labels offered by the unit picker. A medicine's mode is matched against these by
		// text.
		values = new String[]{getResources().getString(R.string.grain), getResources().getString(R.string.ml)};

		Intent intent = getIntent();
		userId = intent.getIntExtra(MyService.VALUE_TAG, 0);
		checkNum = intent.getIntExtra(Activity_0.CHECKNUM, 2);
		String buff = Util.formatTimeLongToString(System.currentTimeMillis());
		image_photo = (RoundedImageView) findViewById(R.id.image_photo);
		edt_symptom = (EditText) findViewById(R.id.edt_symptom);
		// Editing an existing record: the extra must be present and its create time must follow
		// the fixed layout, or the parsing below throws.
		if (checkNum == 5) {
			coolingRecordInfo = (CoolingRecordInfo) intent.getSerializableExtra(COOLINGRECORDINFO);
			buff = coolingRecordInfo.getCreateTime();
			buffYear = Integer.parseInt(buff.subSequence(0, 4).toString());
			buffMonth = Integer.parseInt(buff.subSequence(5, 7).toString()) - 1;
			buffDay = Integer.parseInt(buff.subSequence(8, 10).toString());
			// The last element may be free text typed by the user rather than a stored symptom
			// name; getSymptomInfo relies on this to refill edt_symptom.
			symptomStrings = coolingRecordInfo.getSymptom().split(";");

			String drugesinfo = coolingRecordInfo.getDrugsName();
			if (drugesinfo != null && !drugesinfo.equals("")) {
				String[] info_arr = drugesinfo.split(";");
				for (int i = 0; i < info_arr.length; i++) {
					MedicineInfo medicineInfo = parseMedicineInfo(info_arr[i]);
					if (medicineInfo != null) {
						medicineInfos.add(medicineInfo);
					}
				}
			}
			// The existing photo is only shown from its URL. header_flag stays false, so no new
			// file is uploaded unless the user picks another photo.
			if (!coolingRecordInfo.getNotePic().equals("") && !coolingRecordInfo.getNotePic().equals("null")) {
				Glide.with(this).load(coolingRecordInfo.getNotePic()).centerCrop().placeholder(R.drawable.icon_photo_default).into(image_photo);
			}
		} else if (checkNum == 4) {
			buff = intent.getStringExtra(DRUGESTIME);
			buffYear = Integer.parseInt(buff.subSequence(0, 4).toString());
			buffMonth = Integer.parseInt(buff.subSequence(5, 7).toString()) - 1;
			buffDay = Integer.parseInt(buff.subSequence(8, 10).toString());
		} else {
			// Calendar.MONTH is already zero-based, so no -1 is needed here, unlike the string
			// branches.
			Calendar calendar = Calendar.getInstance();
			buffYear = calendar.get(Calendar.YEAR);
			buffMonth = calendar.get(Calendar.MONTH);
			buffDay = calendar.get(Calendar.DATE);
		}
		// In every branch the hour and minute come from buff: the record's creation time, the
		// DRUGESTIME extra, or the current time formatted by Util.
		buffHour = Integer.parseInt(buff.subSequence(11, 13).toString());
		buffMinute = Integer.parseInt(buff.subSequence(14, 16).toString());

		btn_ymd = (Button) findViewById(R.id.btn_ymd);
		btn_hm = (Button) findViewById(R.id.btn_hm);
		btn_ymd.setText(buff.subSequence(0, 10));
		btn_hm.setText(buff.subSequence(11, 16));
		gridView = (GridView) findViewById(R.id.gridview);
		listview = (SlideListView) findViewById(R.id.listview);
		// Width given as 100 dp and converted to pixels by dp2px so it scales with screen density.
		listview.setRightBtnWidth(dp2px(100));
		// Both adapters are field initializers, so they already exist when init attaches them.
		gridView.setAdapter(g_adapter);
		listview.setAdapter(list_adapter);
	}

	/**
	 * Marks the stored symptoms that appear in an edited record's symptom string. For example,
	 * with stored names Cough, Fever and Rash, "Cough;Rash" sets the flags to 1,0,1 and leaves the
	 * text box empty because the last element matched. "Cough;sore throat" sets 1,0,0 and puts
	 * "sore throat" in the box. This mirrors save, which always appends free text last.
	 */
	void getSymptomInfo() {
		// symptomFlags holds one flag per symptomInfos entry (0 = unselected, 1 = selected), so it
		// is rebuilt at the same size every time the symptoms are reloaded.
		if (symptomFlags != null) {
			symptomFlags.clear();
		}
		symptomInfos = dataBaseUtil.getAllSymptomInfo();
		if (symptomInfos != null && symptomInfos.size() > 0) {
			for (int i = 0; i < symptomInfos.size(); i++) {
				symptomFlags.add(0);
			}
		}
		if (checkNum == 5) {
			if (symptomStrings != null) {
				boolean is_success = false;
				for (int i = 0; i < symptomInfos.size(); i++) {
					for (int j = 0; j < symptomStrings.length; j++) {
						if (symptomInfos.get(i).getName().equals(symptomStrings[j].toString())) {
							symptomFlags.set(i, 1);
							// is_success only becomes true when the last element matches a stored
							// name, which is what decides whether the last element is treated as
							// free text.
							if (j == symptomStrings.length - 1) {
								is_success = true;
							}
						}
					}
				}
				if (!is_success) {
					edt_symptom.setText(symptomStrings[symptomStrings.length - 1].toString());
				}
			}
		}
		// Both refreshes also run the overridden notifyDataSetChanged methods, which resize the
		// grid and the list to fit their content.
		g_adapter.notifyDataSetChanged();
		list_adapter.notifyDataSetChanged();
	}

	/**
	 * Grid of stored symptoms, one toggle button per entry, coloured by the matching symptomFlags
	 * value.
	 */
	BaseAdapter g_adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder_h viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder_h();
				view = LayoutInflater.from(AddMedcineActivity.this).inflate(R.layout.item_symptom, null);
				viewHolder.btn_drug = (Button) view.findViewById(R.id.btn_drugs);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder_h) view.getTag();
			}
			viewHolder.btn_drug.setText(symptomInfos.get(position).getName());
			if (symptomFlags.get(position) == 0) {
				viewHolder.btn_drug.setBackgroundResource(R.drawable.ech_button_zz_no);
			} else {
				viewHolder.btn_drug.setBackgroundResource(R.drawable.ech_button_zz);
			}
			// Views are reused, so the position tag is reset on every bind; the shared
			// clickListener reads it to know which flag to toggle.
			viewHolder.btn_drug.setTag(position);
			viewHolder.btn_drug.setOnClickListener(clickListener);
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
			return symptomInfos == null ? 0 : symptomInfos.size();
		}

		// Sets the grid height to fit every row at 50 dp, four items per row. For 6 symptoms, 6 %
		// 4 > 0, so (6 + 4) / 4 = 2 rows = 100 dp. For 8 symptoms it is 8 / 4 = 2 rows, for 9 it
		// is 13 / 4 = 3 rows, and for 0 the height is 0.
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			float density = getResources().getDisplayMetrics().density;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
			if (getCount() % 4 > 0) {
				layoutParams.height = (int) (((getCount() + 4) / 4) * 50 * density);
			} else {
				layoutParams.height = (int) (((getCount()) / 4) * 50 * density);
			}
		}

		// Flips the tapped symptom between 0 and 1 and redraws the grid so the button background
		// follows.
		Button.OnClickListener clickListener = new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = (Integer) v.getTag();
				if (symptomFlags.get(i) == 0) {
					symptomFlags.set(i, 1);
				} else {
					symptomFlags.set(i, 0);
				}
				g_adapter.notifyDataSetChanged();
			}
		};
	};

	private class ViewHolder_h {
		Button btn_drug;
	}

	/**
	 * Leaves the screen without saving, using the same slide animation as the success dialog.
	 */
	public void backAction(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	/**
	 * checkNum 5 edits the passed record. Any other value creates a new one with type 0.
	 */
	public void SaveAction(View view) {
		if (checkNum == 5) {
			updateCooling();
		} else {
			save(0);
		}
	}

	/**
	 * Re-reads the date from the button text rather than the buff fields. A date that was changed
	 * but not confirmed, or rejected as in the future, is therefore dropped before the picker
	 * opens.
	 */
	public void YearMonthDayAction(View view) {
		flag = 1;
		String buff = btn_ymd.getText().toString();
		buffYear = Integer.parseInt(buff.subSequence(0, 4).toString());
		buffMonth = Integer.parseInt(buff.subSequence(5, 7).toString()) - 1;
		buffDay = Integer.parseInt(buff.subSequence(8, 10).toString());
		showSelectDateTimePicPopuWindow(buffYear, buffMonth, buffDay);
	}

	/**
	 * The picker is seeded from buffHour and buffMinute, which valueChangeListener updates while
	 * flag is 2.
	 */
	public void HourMinAction(View view) {
		flag = 2;
		showSelectTimePicPopupWindow(buffHour, buffMinute);
	}

	public void ImagePhotoAction(View view) {
		showActionSheet();
	}

	/**
	 * Serializes the medicines in the same "name:num:mode;..." form, or "" when there are none,
	 * and opens the edit screen. The activity is started without a request code, so a new list
	 * comes back here only through the receiver.
	 */
	public void AddMedcine(View view) {
		String all_med = "";
		if (medicineInfos != null && medicineInfos.size() > 0) {
			StringBuffer stringBuffer = null;
			stringBuffer = new StringBuffer();
			for (int i = 0; i < medicineInfos.size(); i++) {
				MedicineInfo medicineInfo = medicineInfos.get(i);
				String one_med = medicineInfo.getName() + ":" + medicineInfo.getNum() + ":" + medicineInfo.getMode();
				if (i == 0) {
					stringBuffer.append(one_med);
				} else {
					stringBuffer.append(";" + one_med);
				}
			}
			all_med = stringBuffer.toString();
		}
		Intent intent = new Intent(AddMedcineActivity.this, EditMedcineActivity.class);
		intent.putExtra(DRUGESINFO, all_med);
		startActivity(intent);
	}

	private class list_viewHolder {
		Button btn_delete;
		ImageButton btn_less;
		ImageButton btn_more;
		RelativeLayout rl_relate;
		TextView tv_name;
		TextView tv_mode;
		TextView tv_num;
	}

	/**
	 * One row per medicine with less, more, unit and delete controls. Each control is tagged with
	 * its row position and shares med_Listener.
	 */
	BaseAdapter list_adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			list_viewHolder viewHolder;
			if (view == null) {
				viewHolder = new list_viewHolder();
				view = LayoutInflater.from(AddMedcineActivity.this).inflate(R.layout.listview_drugs, null);
				viewHolder.btn_less = (ImageButton) view.findViewById(R.id.image_less);
				viewHolder.btn_more = (ImageButton) view.findViewById(R.id.image_more);
				viewHolder.btn_delete = (Button) view.findViewById(R.id.ib_delete);
				viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				viewHolder.tv_mode = (TextView) view.findViewById(R.id.tv_mode);
				viewHolder.tv_num = (TextView) view.findViewById(R.id.tv_num);
				viewHolder.rl_relate = (RelativeLayout) view.findViewById(R.id.relate_mode);
				view.setTag(viewHolder);
			} else {
				viewHolder = (list_viewHolder) view.getTag();
			}
			MedicineInfo medicineInfo = medicineInfos.get(position);
			viewHolder.tv_name.setText(medicineInfo.getName());
			viewHolder.tv_num.setText("" + medicineInfo.getNum());
			viewHolder.tv_mode.setText("" + medicineInfo.getMode());

			viewHolder.btn_less.setTag(position);
			viewHolder.btn_less.setOnClickListener(med_Listener);
			viewHolder.btn_more.setTag(position);
			viewHolder.btn_more.setOnClickListener(med_Listener);
			viewHolder.rl_relate.setTag(position);
			viewHolder.rl_relate.setOnClickListener(med_Listener);
			viewHolder.btn_delete.setTag(position);
			viewHolder.btn_delete.setOnClickListener(med_Listener);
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
			return medicineInfos == null ? 0 : medicineInfos.size();
		}

		// Gives each row 130 dp so the list never scrolls on its own; for example, 3 medicines
		// give 390 dp times the density.
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			float density = getResources().getDisplayMetrics().density;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listview.getLayoutParams();
			layoutParams.height = (int) (getCount() * 130 * density);
		}

		// position_list is stored in a field rather than a local because the unit popup's OK
		// handler in itemsOnClick needs the row after the popup closes.
		View.OnClickListener med_Listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				position_list = (Integer) (v.getTag());
				switch (v.getId()) {
					case R.id.image_less:
						int num_less = medicineInfos.get(position_list).getNum();
						// The count never drops below 1: pressing less at 1 changes nothing.
						// Pressing more has no upper bound.
						if (num_less > 1) {
							medicineInfos.get(position_list).setNum(num_less - 1);
						}
						list_adapter.notifyDataSetChanged();
						break;
					case R.id.image_more:
						int num_more = medicineInfos.get(position_list).getNum();
						medicineInfos.get(position_list).setNum(num_more + 1);
						list_adapter.notifyDataSetChanged();
						break;
					case R.id.relate_mode:
						flag = 3;
						String check_mode = medicineInfos.get(position_list).getMode();
						// If the row's mode matches no label in values, buffNum keeps its previous
						// value and the picker opens there.
						for (int i = 0; i < values.length; i++) {
							if (check_mode.equals(values[i].toString())) {
								buffNum = i;
								break;
							}
						}
						showSelectNameModePopupWindow(buffNum, values);
						break;
					case R.id.ib_delete:
						// Removes the entry, then lets the swipe list reset its state. The refresh
						// rebinds getView, so the remaining rows get their new position tags.
						medicineInfos.remove(position_list);
						listview.deleteItem();
						list_adapter.notifyDataSetChanged();
						break;
				}
			}
		};

	};

	int position_list = 0;

	ActionSheet actionSheet;
	private File tempFile;
	private File tempFile2;
	/**
	 * Request codes used by onActivityResult to tell the camera, gallery and crop results apart.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	DataBaseUtil dataBaseUtil;
	MySharedPreferences mySharedPreferences;
	/**
	 * Runs when the activity object is built, before onCreate. getPath creates the directory if
	 * needed and returns its absolute path.
	 */
	private String PHOTO_FILE_PATH = getPath(Environment.getExternalStorageDirectory() + "/SmartECH/");
	boolean isNULL = true;
	String headURLString = "";
	/**
	 * Becomes true only after a crop produces a decodable bitmap. It decides whether the cropped
	 * file or an empty placeholder is uploaded.
	 */
	boolean header_flag = false;
	Toast toast = null;

	/**
	 * Both file names use timeNum = milliseconds / 100000, which changes once every 100 seconds;
	 * for example, 1,234,567,890,123 ms gives 12345678. Opening the screen again in the same
	 * window reuses the same files. getFile creates them empty in advance.
	 */
	void initFile() {
		int timeNum = (int) (System.currentTimeMillis() / 100000);
		tempFile = getFile(PHOTO_FILE_PATH + "/" + timeNum + ".jpg");
		tempFile2 = getFile(PHOTO_FILE_PATH + "/" + timeNum + "two.jpg");
	}

	void showActionSheet() {
		actionSheet = new ActionSheet(this, itemsOnClick, getString(R.string.camara).toString(), getString(R.string.photo_phone).toString(),
				getString(R.string.cancel).toString());
		actionSheet.showAtLocation((View) findViewById(R.id.layout_addmedicine), Gravity.BOTTOM, 0, 0);
	}

	private void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * The camera writes its photo to tempFile2. When Util.hasSdcard is false, nothing happens.
	 */
	private void camera() {
		if (Util.hasSdcard()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri
							.fromFile(tempFile2));
			startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
		}
	}

	/**
	 * Gallery and camera results feed crop, which writes to tempFile, and the crop result is
	 * decoded from tempFile. The gallery branch only needs a returned Uri. The camera branch
	 * checks RESULT_OK because its photo arrives in a file, not in data.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				Uri uri = data.getData();
				crop(uri, Uri.fromFile(tempFile));
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			crop(Uri.fromFile(tempFile2), Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			if (data != null) {
				Bitmap bitmap = decodeUriAsBitmap(Uri.fromFile(tempFile));
				Log.i("tag", "bitmap:是否为空：" + (bitmap == null) + "  tempFile:" + tempFile);
				if (bitmap != null) {
					image_photo.setImageBitmap(bitmap);
					header_flag = true;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a square 500 by 500 JPEG written to uriCrop. With return-data
	 * false, the image is taken from the file rather than from intent extras.
	 */
	private void crop(Uri uri, Uri uriCrop) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				uriCrop);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * Returns null when the Uri cannot be opened or BitmapFactory cannot decode the stream.
	 */
	public Bitmap decodeUriAsBitmap(Uri fileUri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Creates an empty file when none exists. If creation fails, the trace is printed and the File
	 * object is still returned.
	 */
	private File getFile(String filePath) {
		File file2 = new File(filePath);
		if (!file2.exists()) {
			try {
				file2.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file2;
	}

	private static String getPath(String file) {
		File fileStorages = new File(file);
		if (!fileStorages.exists()) {
			fileStorages.mkdirs();
		}
		return fileStorages.getAbsolutePath();
	}

	/**
	 * Cancels any previous toast so quick successive messages replace each other instead of
	 * queueing. The custom layout fills the width and is centred vertically.
	 */
	@SuppressLint("WrongConstant")
	void showToast(String s) {
		if (toast != null) {
			toast.cancel();
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastshow, null);
		TextView tv = (TextView) layout.findViewById(R.id.toastshow);
		tv.setText(s);
		toast = new Toast(this);
		density = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * 保存按键
	 * 
	 * @param timesTag
	 */
	void save(int timesTag) {
		// The network check comes first, so nothing is shown or sent offline. timesTag is sent as
		// the record's "type".
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}

		// is_check is true when at least one stored symptom is selected.
		boolean is_check = false;
		if (symptomFlags.size() == 0) {
			is_check = false;
		} else {
			for (int i = 0; i < symptomFlags.size(); i++) {
				if (symptomFlags.get(i) == 1) {
					is_check = true;
				}
			}
		}
		if (TextUtils.isEmpty(edt_symptom.getText()) && !is_check) {
			showToast(getString(R.string.please_input_symptom).toString());
			return;
		}
		// The 10-character limit applies only to the typed text, not to selected symptoms.
		if (!TextUtils.isEmpty(edt_symptom.getText()) && edt_symptom.getText().toString().length() > 10) {
			showToast(getString(R.string.symptom_name_long).toString());
			return;
		}
		// Selected names come in grid order with the typed text last. For example, Cough and Rash
		// selected with "sore throat" typed give "Cough;Rash;sore throat". getSymptomInfo relies
		// on this last position when the record is edited.
		String symptoms = "";
		if (is_check) {
			StringBuffer symptom_string = new StringBuffer();
			boolean isFirst = true;
			for (int i = 0; i < symptomFlags.size(); i++) {
				if (symptomFlags.get(i) == 1) {
					if (isFirst) {
						symptom_string.append(symptomInfos.get(i).getName());
						isFirst = false;
					} else {
						symptom_string.append(";" + symptomInfos.get(i).getName());
					}
				}
			}
			if (!TextUtils.isEmpty(edt_symptom.getText())) {
				symptom_string.append(";" + edt_symptom.getText().toString());
			}
			symptoms = symptom_string.toString();
		} else {
			symptoms = edt_symptom.getText().toString();
		}
		// Same "name:num:mode;..." format that parseMedicineInfo reads back, or "" when there are
		// no medicines.
		String drugsName = "";
		if (medicineInfos != null && medicineInfos.size() > 0) {
			StringBuffer stringBuffer = null;
			stringBuffer = new StringBuffer();
			for (int i = 0; i < medicineInfos.size(); i++) {
				MedicineInfo medicineInfo = medicineInfos.get(i);
				String one_med = medicineInfo.getName() + ":" + medicineInfo.getNum() + ":" + medicineInfo.getMode();
				if (i == 0) {
					stringBuffer.append(one_med);
				} else {
					stringBuffer.append(";" + one_med);
				}
			}
			drugsName = stringBuffer.toString();
		}
		// Joins the two button texts into the "yyyy-MM-dd HH:mm" layout that init parses.
		String doseTime = btn_ymd.getText().toString() + " " + btn_hm.getText().toString();
		MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving));
		// The dialog is only shown while the activity is alive, since showing it on a finishing
		// activity would fail.
		if (!isDestroyed() && !isFinishing())
			progressDialog.show();
		SelletixHttpProgram params = new SelletixHttpProgram();
		params.add("token", mySharedPreferences.getToken());
		params.add("type", "" + timesTag);
		params.add("drugsName", "" + drugsName);
		params.add("doseTime", doseTime);
		params.add("userId", "" + userId);
		params.add("symptom", "" + symptoms);
		SelletixHttpClient client = new SelletixHttpClient(MyConfig.IP + "apptem/addDose");
		SelletixHttpFileProgram fileProgram = new SelletixHttpFileProgram();
		// A "file" part is always added. Without a cropped photo, an empty temporary file with
		// prefix and suffix "123" is sent; if creating that file fails, the part is left out.
		if (header_flag) {
			fileProgram.add("file", tempFile);
		} else {
			try {
				fileProgram.add("file", File.createTempFile("123", "123"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("tag", "update 1111111");

		// A status of 200 means every listed data field must be present. A missing field raises
		// JSONException and ends in the save_fail toast.
		client.postFile(params, fileProgram, new SelletixHttpUploadCallBack() {

			@Override
			public void onResponse(String reString) {
				progressDialog.dismiss();
				Log.e("tag", "userId:" + userId + "reString:" + reString);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(reString);
					int status = jsonObject.getInt("status");
					if (status == 200) {
						jsonObject = jsonObject.getJSONObject("data");
						String createTime = jsonObject.getString("createTime");
						String systemTime = jsonObject.getString("systemTime");
						String doseTime = jsonObject.getString("doseTime");
						String notePic = jsonObject.getString("notePic");
						String createDate = jsonObject.getString("createDate");
						int doseId = jsonObject.getInt("doseId");
						int type = jsonObject.getInt("type");
						String symptom = jsonObject.getString("symptom");
						String drugsName = jsonObject.getString("drugsName");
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
						coolingRecordInfo.setUserId(userId);
						// Stores the server's copy locally, tagged with this screen's userId.
						dataBaseUtil.saveCoolingRecordInfo(coolingRecordInfo);
						// checkNum 2 or 4 finishes after one post. For checkNum 3, a record saved
						// with type 0 triggers save(1), and the dialog appears once the server
						// reports type 1. Other checkNum values show nothing.
						if (checkNum == 2 || checkNum == 4) {
							showSuccessDialog(getResources().getString(R.string.save_success).toString());
						} else if (checkNum == 3) {
							if (type != 1) {
								save(1);
							} else {
								showSuccessDialog(getResources().getString(R.string.save_success).toString());
							}
						}
					} else {
						showToast(getResources().getString(R.string.save_fail).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.save_fail).toString());
				}
			}

			@Override
			public void onProgress(float progress) {
			}

			@Override
			public void onFailure(String recode, IOException e) {
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.save_fail).toString());
			}
		});
	}

	/**
	 * Its OK button only closes the dialog and leaves the user on this screen.
	 */
	void showCancelDialog(String message) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setContent(message);
		myDialog.getLeftButton().setText(getText(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		if (!isDestroyed() && !isFinishing())
			myDialog.show();
	}

	/**
	 * Its OK button closes the dialog and leaves the screen, with the same animation as
	 * backAction.
	 */
	void showSuccessDialog(String message) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setContent(message);
		myDialog.getLeftButton().setText(getText(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				AddMedcineActivity.this.finish();
				AddMedcineActivity.this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		if (!isDestroyed() && !isFinishing())
			myDialog.show();
	}

	// 各种按键
	View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves the photo action sheet and the OK buttons of the date, time and
			// unit popups. The date and time popups share an OK id, so flag picks the branch.
			switch (v.getId()) {
				case R.id.btn_top:
					camera();
					actionSheet.dismiss();
					break;
				case R.id.btn_center:
					gallery();
					actionSheet.dismiss();
					break;
				case R.id.btn_down:
					actionSheet.dismiss();
					break;
				case R.id.btn_setting_selecttime_ok:
					if (flag == 1) { // 表示选中的po战将年月日
						selectDateTimePicPopuWindow.dismiss();
						String nowTime = Util.formatTimeYMD(System.currentTimeMillis());
						int nowYear = Integer.valueOf(nowTime.substring(0, 4));
						int nowMonth = Integer.valueOf(nowTime.substring(5, 7));
						int nowDay = Integer.valueOf(nowTime.substring(8, 10));
						boolean is_success = true;
						// buffMonth is zero-based and nowMonth one-based, hence nowMonth - 1. For
						// example, if today is day 10 of month 6, nowMonth is 6: a pick with
						// buffMonth 5 and buffDay 11 is rejected, while buffDay 10 is accepted.
						if (buffYear > nowYear || buffYear == nowYear && buffMonth > (nowMonth - 1)
								|| buffYear == nowYear && buffMonth == (nowMonth - 1) && buffDay > nowDay) {
							is_success = false;
						}
						if (!is_success) {
							showToast(getText(R.string.date_to_big).toString());
						} else {
							// twoDigits pads month and day so the button keeps the fixed-offset
							// layout that YearMonthDayAction and save rely on.
							String show_buff = buffYear + "-" + Util.twoDigits(buffMonth + 1) + "-" + Util.twoDigits(buffDay);
							btn_ymd.setText(show_buff);
						}
					} else if (flag == 2) { // 表示选中是时分
						// Writes the values valueChangeListener stored while the time picker was
						// open.
						String show_hm = Util.twoDigits(buffHour) + ":" + Util.twoDigits(buffMinute);
						btn_hm.setText(show_hm);
						selectTimePicPopupWindow.dismiss();
					}
					break;
				case R.id.btn_setting_selectalarmtimes_ok:
					if (flag == 3) {
						// Applies the unit chosen in the picker to the row recorded in
						// position_list, then redraws the list.
						medicineInfos.get(position_list).setMode(values[buffNum].toString());
						selectNameModePopupWindow.dismiss();
						list_adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;

			}
		}
	};
	/**
	 * Working values of the open picker. buffMonth is zero-based, and buffNum is an index into
	 * values.
	 */
	int buffYear = 0;
	int buffMonth = 0;
	int buffDay = 0;
	int buffHour = 0;
	int buffMinute = 0;
	int buffNum = 0;
	/**
	 * Stores every date change. Nothing reaches the button until the OK branch checks the date.
	 */
	DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker picker, int year, int month,
								  int day) {
			buffYear = year;
			buffMonth = month;
			buffDay = day;
		}
	};
	/**
	 * Tells the shared listeners which popup is open: 1 for date, 2 for time, 3 for unit.
	 */
	int flag = 0;
	/**
	 * One listener serves three NumberPickers, told apart by id. Each writes only when flag
	 * matches its popup, so a stray change from another picker leaves the values alone.
	 */
	NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (picker.getId() == R.id.numberPicker_setting_hours) {
				if (flag == 2) {
					buffHour = newVal;
				}
			} else if (picker.getId() == R.id.numberPicker_setting_mins) {
				if (flag == 2) {
					buffMinute = newVal;
				}
			} else if (picker.getId() == R.id.numberPicker_setting_times) {
				if (flag == 3) {
					buffNum = newVal;
				}
			}
		}
	};
	SelectDatePicPopupWindow selectDateTimePicPopuWindow;
	SelectTimePicPopupWindow selectTimePicPopupWindow;
	SelectNameModePopupWindow selectNameModePopupWindow;
	String[] values;
	double density;

	/**
	 * Converts density-independent pixels to pixels with the screen's display metrics.
	 */
	private int dp2px(int i) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
	}

	/**
	 * Each popup is a new instance stored in a field so itemsOnClick can dismiss it, anchored to
	 * the bottom of the root layout.
	 */
	private void showSelectDateTimePicPopuWindow(int year, int monthOfYear,
												 int dayOfMonth) {
		selectDateTimePicPopuWindow = new SelectDatePicPopupWindow(this, itemsOnClick, onDateChangedListener, year, monthOfYear, dayOfMonth);
		selectDateTimePicPopuWindow.showAtLocation((View) findViewById(R.id.layout_addmedicine), Gravity.BOTTOM, 0, 0);
	}

	private void showSelectTimePicPopupWindow(int hour, int minute) {
		selectTimePicPopupWindow = new SelectTimePicPopupWindow(this, itemsOnClick, valueChangeListener, hour, minute);
		selectTimePicPopupWindow.showAtLocation((View) findViewById(R.id.layout_addmedicine), Gravity.BOTTOM, 0, 0);
	}

	private void showSelectNameModePopupWindow(int buffNum, String[] values) {
		selectNameModePopupWindow = new SelectNameModePopupWindow(this,
				itemsOnClick, valueChangeListener, buffNum, values);
		selectNameModePopupWindow.showAtLocation((View) findViewById(R.id.layout_addmedicine), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Set only when checkNum is 5. updateCooling reads its ids and type and writes the server's
	 * reply back into it.
	 */
	CoolingRecordInfo coolingRecordInfo;
	String[] symptomStrings;

	/**
	 * 更新退热纪录
	 */
	void updateCooling() {
		// Uses the same network check, validation and string building as save. It differs in
		// posting to updateDose with the existing record's userId, doseId and type and a
		// doseStatus of "0".
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}

		boolean is_check = false;
		if (symptomFlags.size() == 0) {
			is_check = false;
		} else {
			for (int i = 0; i < symptomFlags.size(); i++) {
				if (symptomFlags.get(i) == 1) {
					is_check = true;
				}
			}
		}

		if (TextUtils.isEmpty(edt_symptom.getText()) && !is_check) {
			showToast(getString(R.string.please_input_symptom).toString());
			return;
		}

		if (!TextUtils.isEmpty(edt_symptom.getText()) && edt_symptom.getText().toString().length() > 10) {
			showToast(getString(R.string.symptom_name_long).toString());
			return;
		}

		String symptoms = "";
		if (is_check) {
			StringBuffer symptom_string = new StringBuffer();
			boolean isFirst = true;
			for (int i = 0; i < symptomFlags.size(); i++) {
				if (symptomFlags.get(i) == 1) {
					if (isFirst) {
						symptom_string.append(symptomInfos.get(i).getName());
						isFirst = false;
					} else {
						symptom_string.append(";" + symptomInfos.get(i).getName());
					}
				}
			}
			if (!TextUtils.isEmpty(edt_symptom.getText())) {
				symptom_string.append(";" + edt_symptom.getText().toString());
			}
			symptoms = symptom_string.toString();
		} else {
			symptoms = edt_symptom.getText().toString();
		}
		String drugsName = "";
		if (medicineInfos != null && medicineInfos.size() > 0) {
			StringBuffer stringBuffer = null;
			stringBuffer = new StringBuffer();
			for (int i = 0; i < medicineInfos.size(); i++) {
				MedicineInfo medicineInfo = medicineInfos.get(i);
				String one_med = medicineInfo.getName() + ":" + medicineInfo.getNum() + ":" + medicineInfo.getMode();
				if (i == 0) {
					stringBuffer.append(one_med);
				} else {
					stringBuffer.append(";" + one_med);
				}
			}
			drugsName = stringBuffer.toString();
		}
		String doseTime = btn_ymd.getText().toString() + " " + btn_hm.getText().toString();
		MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setContent(getText(R.string.saving).toString());
		if (!isDestroyed() && !isFinishing())
			progressDialog.show();
		SelletixHttpProgram params = new SelletixHttpProgram();
		params.add("token", mySharedPreferences.getToken());
		params.add("userId", "" + coolingRecordInfo.getUserId());
		params.add("doseId", "" + coolingRecordInfo.getDoseId());
		params.add("type", "" + coolingRecordInfo.getType());
		params.add("drugsName", "" + drugsName);
		params.add("doseTime", doseTime);
		params.add("symptom", "" + symptoms);
		params.add("doseStatus", "" + "0");
		SelletixHttpClient client = new SelletixHttpClient(MyConfig.IP + "apptem/updateDose");
		SelletixHttpFileProgram fileProgram = new SelletixHttpFileProgram();
		// As in save, a placeholder empty file is sent when no new photo was cropped.
		if (header_flag) {
			fileProgram.add("file", tempFile);
		} else {
			try {
				fileProgram.add("file", File.createTempFile("123", "123"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("tag", "update 1111111");

		client.postFile(params, fileProgram, new SelletixHttpUploadCallBack() {

			@Override
			public void onResponse(String reString) {
				progressDialog.dismiss();
				Log.e("tag", "reString:" + reString);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(reString);
					int status = jsonObject.getInt("status");
					if (status == 200) {
						jsonObject = jsonObject.getJSONObject("data");
						String doseTime = jsonObject.getString("doseTime");
						String notePic = jsonObject.getString("notePic");
						String createDate = jsonObject.getString("createDate");
						int doseId = jsonObject.getInt("doseId");
						int type = jsonObject.getInt("type");
						String symptom = jsonObject.getString("symptom");
						String drugsName = jsonObject.getString("drugsName");
						// Updates the existing object in place and saves it, keeping fields the
						// reply doesn't cover, such as createTime, systemTime and userId.
						coolingRecordInfo.setCreateDate(createDate);
						coolingRecordInfo.setDoseTime(doseTime);
						coolingRecordInfo.setDrugsName(drugsName);
						coolingRecordInfo.setNotePic(notePic);
						coolingRecordInfo.setSymptom(symptom);
						coolingRecordInfo.setDoseId(doseId);
						coolingRecordInfo.setType(type);
						dataBaseUtil.saveCoolingRecordInfo(coolingRecordInfo);
						showSuccessDialog(getResources().getString(R.string.save_success).toString());
					} else {
						showToast(getText(R.string.save_fail).toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getText(R.string.save_fail).toString());
				}
			}

			@Override
			public void onProgress(float progress) {
			}

			@Override
			public void onFailure(String recode, IOException e) {
				progressDialog.dismiss();
				showToast(getText(R.string.save_fail).toString());
			}
		});
	}
}
