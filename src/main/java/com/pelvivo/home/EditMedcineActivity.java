/*
 * Lets the user edit a list of medicines, each with a name, a count and a unit, and returns the
 * list as one string. The list can be seeded from a "name:num:mode" string, records split by ";",
 * passed in the starting Intent. The string is parsed into medicineInfos and matched against the
 * common drugs loaded from the database. A grid of common drugs toggles entries in and out of the
 * list, and a swipe list edits count, unit or deletion per entry. drugFlags and drugsInfos share
 * indexes, and both adapters resize their views on every notifyDataSetChanged.
 */
package com.pelvivo.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.DrugsInfo;
import com.pelvivo.entity.MedicineInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.view.SelectNameModePopupWindow;
import com.selletix.customviews.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class EditMedcineActivity extends BaseActivity {
	EditText edt_name;
	TextView tv_num, tv_mode;
	ImageButton image_less, image_more;
	RelativeLayout relate_mode;
	GridView gridView;
	SlideListView listView;
	String[] values;
	DataBaseUtil dataBaseUtil;
	List<DrugsInfo> drugsInfos = null;
	ArrayList<MedicineInfo> medicineInfos = new ArrayList<MedicineInfo>();
	ArrayList<Integer> drugFlags = new ArrayList<Integer>();
	/**
	 * Count and unit index for the next manually added medicine; they reset to 2 and index 0 after
	 * each add, which are the same defaults a grid tap uses.
	 */
	int num_all = 2;
	int mode_all = 0;
	/**
	 * Tells the shared unit picker what it is editing: 1 means the new-entry unit (mode_all), 2
	 * means the unit of the list row at position_list (buffNum).
	 */
	int flag = 0;
	SelectNameModePopupWindow selectNameModePopupWindow;
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_less:
				// The count never drops below 1; at 1 a tap on less only redraws the same number.
				if (num_all > 1) {
					num_all--;
				}
				tv_num.setText("" + num_all);
				break;
			case R.id.image_more:
				num_all++;
				tv_num.setText("" + num_all);
				break;
			case R.id.relate_mode:
				flag = 1;
				// The picker opens on the currently chosen unit index; its value changes go to
				// mode_all because flag is now 1.
				showSelectNameModePopupWindow(mode_all, values);
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_medcine);
		dataBaseUtil = DataBaseUtil.getInstance(this);
		// Must run before init, because init's matching loop indexes drugsInfos and drugFlags by
		// the same position.
		getDrugesInfo();
		init();
	}

	void init() {
		values = new String[] { getResources().getString(R.string.grain),
				getResources().getString(R.string.ml) };
		// 获取传递过来的用药列表信息
		String infos = this.getIntent().getStringExtra(
				AddMedcineActivity.DRUGESINFO);
		// A null or empty extra leaves the list empty. Empty is also what SaveAction sends when no
		// medicines remain, so a save and reload gives the same result. As an example,
		// "X:3:U;Y:1:V" yields two entries: X with count 3 and unit U, then Y with count 1 and
		// unit V.
		if ((infos != null) && !infos.equals("")) {
			String[] record = infos.split(";");
			for (int i = 0; i < record.length; i++) {
				String[] field = record[i].toString().split(":");
				MedicineInfo info = new MedicineInfo();
				info.setName(field[0]);
				info.setNum(Integer.parseInt(field[1].toString()));
				info.setMode(field[2].toString());
				medicineInfos.add(info);
			}
			// Marks each common drug whose name matches a received record as selected, so the grid
			// shows it highlighted; drugFlags runs parallel to drugsInfos by index.
			for (int i = 0; i < drugsInfos.size(); i++) {
				for (int j = 0; j < medicineInfos.size(); j++) {
					if (drugsInfos.get(i).getName()
							.equals(medicineInfos.get(j).getName())) {
						// Every common drug with a matching name is flagged, so duplicate names in
						// drugsInfos all appear selected.
						drugFlags.set(i, 1);
					}
				}
			}
		}
		edt_name = (EditText) findViewById(R.id.edt_name);
		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		image_less = (ImageButton) findViewById(R.id.image_less);
		image_more = (ImageButton) findViewById(R.id.image_more);
		relate_mode = (RelativeLayout) findViewById(R.id.relate_mode);
		tv_num.setText("" + num_all);
		tv_mode.setText(values[mode_all].toString());
		edt_name.setText("");
		image_less.setOnClickListener(clickListener);
		image_more.setOnClickListener(clickListener);
		relate_mode.setOnClickListener(clickListener);
		gridView = (GridView) findViewById(R.id.gridview);
		listView = (SlideListView) findViewById(R.id.listview);
		// Width of the swipe-revealed delete button; at density 2.0, 100dp becomes 200 pixels.
		listView.setRightBtnWidth(dp2px(100));
		gridView.setAdapter(g_adapter);
		listView.setAdapter(list_adapter);
		// Called here for its height side effects, which size the grid and list to their contents
		// before first layout.
		g_adapter.notifyDataSetChanged();
		list_adapter.notifyDataSetChanged();
	}

	// 获取常用药数据
	void getDrugesInfo() {
		if (drugFlags != null) {
			drugFlags.clear();
		}
		// drugFlags is rebuilt to one 0 per entry of drugsInfos, keeping the two lists the same
		// length for index lookups in the grid adapter.
		drugsInfos = dataBaseUtil.getAllDrugsInfo();
		if (drugsInfos != null && drugsInfos.size() > 0) {
			for (int i = 0; i < drugsInfos.size(); i++) {
				drugFlags.add(0);
			}
		}
	}

	BaseAdapter g_adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder_h holder;
			if (convertView == null) {
				holder = new ViewHolder_h();
				convertView = LayoutInflater.from(EditMedcineActivity.this)
						.inflate(R.layout.item_symptom, null);
				holder.btn_drug = (Button) convertView
						.findViewById(R.id.btn_drugs);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder_h) convertView.getTag();
			}
			holder.btn_drug.setText(drugsInfos.get(position).getName());
			if (drugFlags.get(position) == 0) {
				holder.btn_drug
						.setBackgroundResource(R.drawable.ech_button_zz_no);
			} else {
				holder.btn_drug
						.setBackgroundResource(R.drawable.ech_button_zz);
			}
			holder.btn_drug.setTag(position);
			// This resolves to the adapter's own clickListener field below, which shadows the
			// activity's field of the same name.
			holder.btn_drug.setOnClickListener(clickListener);
			return convertView;
		}

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the grid position set in getView, used to index both drugsInfos
				// and drugFlags.
				int position_h = (Integer) v.getTag();
				// Toggles the drug. Deselecting removes only the first list entry with that name.
				// Selecting appends a new entry with count 2 and the first unit.
				if (drugFlags.get(position_h) != 0) {
					drugFlags.set(position_h, 0);
					for (int i = 0; i < medicineInfos.size(); i++) {
						if (medicineInfos
								.get(i)
								.getName()
								.equals(drugsInfos.get(position_h).getName())) {
							medicineInfos.remove(i);
							break;
						}
					}

				} else {
					drugFlags.set(position_h, 1);
					MedicineInfo info = new MedicineInfo();
					info.setNum(2);
					info.setMode(getResources().getString(R.string.grain)
							.toString());
					info.setName(drugsInfos.get(position_h).getName());
					medicineInfos.add(info);
				}
				// Both adapters are refreshed, because the grid shows the highlight and the list
				// shows the added or removed row.
				g_adapter.notifyDataSetChanged();
				list_adapter.notifyDataSetChanged();
			}
		};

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
			return drugsInfos == null ? 0 : drugsInfos.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			float mDensity = getResources().getDisplayMetrics().density;
			LayoutParams parm = (LayoutParams) gridView.getLayoutParams();
			// Sizes the grid at 50dp per row of four buttons, rounding up. For example, 8 drugs
			// give 8/4 = 2 rows, 5 drugs give (5+4)/4 = 2 rows, and 0 drugs give (0+4)/4 = 1 row.
			if (drugsInfos.size() > 0 && drugsInfos.size() % 4 == 0) {
				int height = (int) ((drugsInfos.size() / 4) * mDensity * 50);
				parm.height = height;
			} else {
				int height = (int) (((drugsInfos.size() + 4) / 4) * mDensity * 50);
				parm.height = height;
			}
		}

	};

	BaseAdapter list_adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			list_viewHolder holder;
			if (convertView == null) {
				holder = new list_viewHolder();
				convertView = LayoutInflater.from(EditMedcineActivity.this)
						.inflate(R.layout.listview_drugs, null);
				holder.btn_less = (ImageButton) convertView
						.findViewById(R.id.image_less);
				holder.btn_more = (ImageButton) convertView
						.findViewById(R.id.image_more);
				holder.btn_delete = (Button) convertView
						.findViewById(R.id.ib_delete);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_mode = (TextView) convertView
						.findViewById(R.id.tv_mode);
				holder.tv_num = (TextView) convertView
						.findViewById(R.id.tv_num);
				holder.rl_relate = (RelativeLayout) convertView
						.findViewById(R.id.relate_mode);
				convertView.setTag(holder);
			} else {
				holder = (list_viewHolder) convertView.getTag();
			}
			MedicineInfo info = medicineInfos.get(position);
			holder.tv_name.setText(info.getName());
			holder.tv_num.setText("" + info.getNum());
			holder.tv_mode.setText("" + info.getMode());
			holder.btn_less.setTag(position);
			holder.btn_less.setOnClickListener(med_Listener);
			holder.btn_more.setTag(position);
			holder.btn_more.setOnClickListener(med_Listener);
			holder.rl_relate.setTag(position);
			holder.rl_relate.setOnClickListener(med_Listener);
			holder.btn_delete.setTag(position);
			holder.btn_delete.setOnClickListener(med_Listener);
			return convertView;
		}

		View.OnClickListener med_Listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row position is stored in a field, not a local, because the picker's OK
				// handler later writes the chosen unit back to this same row.
				position_list = (Integer) v.getTag();
				switch (v.getId()) {
				case R.id.image_less:
					int num = medicineInfos.get(position_list).getNum();
					if (num > 1) {
						medicineInfos.get(position_list).setNum(--num);
					}
					list_adapter.notifyDataSetChanged();
					break;
				case R.id.image_more:
					int num1 = medicineInfos.get(position_list).getNum();
					medicineInfos.get(position_list).setNum(++num1);
					list_adapter.notifyDataSetChanged();
					break;
				case R.id.relate_mode:
					// Finds the index of the row's current unit so the picker opens on it.
					for (int i = 0; i < values.length; i++) {
						if (medicineInfos.get(position_list).getMode()
								.equals(values[i].toString())) {
							buffNum = i;
							break;
						}
					}
					flag = 2;
					showSelectNameModePopupWindow(buffNum, values);
					break;
				case R.id.ib_delete:
					String name = medicineInfos.get(position_list).getName();
					// Clears the grid highlight for every common drug sharing the deleted name, so
					// the grid and list stay in step.
					for (int i = 0; i < drugsInfos.size(); i++) {
						if (drugsInfos.get(i).getName().equals(name)) {
							drugFlags.set(i, 0);
						}
					}
					// position_list is an int, so this removes by index, not by object.
					medicineInfos.remove(position_list);
					listView.deleteItem();
					list_adapter.notifyDataSetChanged();
					g_adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};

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

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			float mDensity = getResources().getDisplayMetrics().density;
			LayoutParams parm = (LayoutParams) listView.getLayoutParams();
			// The list is given a fixed 130dp per row so it can sit fully expanded. For example, 3
			// rows at density 2.0 become 780 pixels.
			int height = (int) (getCount() * mDensity * 130);
			parm.height = height;
		}
	};

	int position_list = 0;
	int buffNum = 0;
	OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The chosen unit is applied only on the OK button. The picker's live value is kept in
			// mode_all or buffNum, depending on flag.
			if (v.getId() == R.id.btn_setting_selectalarmtimes_ok) {
				if (flag == 1) {
					tv_mode.setText(values[mode_all].toString());
				} else {
					medicineInfos.get(position_list).setMode(
							values[buffNum].toString());
					list_adapter.notifyDataSetChanged();
				}
				selectNameModePopupWindow.dismiss();
			}
		}
	};
	OnValueChangeListener valueChangeListener = new OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (flag == 1) {
				// mode_all is updated as the picker moves, before OK is pressed.
				mode_all = newVal;
			} else {
				buffNum = newVal;
			}
		}
	};

	public void backAction(View v) {
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	public void AddDrugsAction(View v) {
		if (TextUtils.isEmpty(edt_name.getText())) {
			showToast(getString(R.string.please_input_medicine).toString());
			return;
		} else if (edt_name.getText().toString().length() > 6) {
			showToast(getString(R.string.drug_name_long).toString());
			return;
		}
		MedicineInfo info = new MedicineInfo();
		// The new entry takes the current count and unit. Then the inputs reset to the defaults
		// shown on first launch.
		info.setNum(num_all);
		info.setMode(values[mode_all].toString());
		info.setName(edt_name.getText().toString());
		medicineInfos.add(info);
		list_adapter.notifyDataSetChanged();
		num_all = 2;
		mode_all = 0;
		tv_num.setText("" + num_all);
		tv_mode.setText(values[mode_all].toString());
		edt_name.setText("");
	}

	public void SaveAction(View v) {
		String infos = "";
		if (medicineInfos != null && medicineInfos.size() > 0) {
			StringBuffer desSB = new StringBuffer();
			for (int i = 0; i < medicineInfos.size(); i++) {
				MedicineInfo info = medicineInfos.get(i);
				// Writes the same "name:num:mode" records, joined by ";", that init parses.
				// Because of this, a name or unit containing ":" or ";" would split differently
				// when read back.
				String msg = info.getName() + ":" + info.getNum() + ":"
						+ info.getMode();
				if (i == 0) {
					desSB.append(msg);
				} else {
					desSB.append(";" + msg);
				}
			}
			infos = desSB.toString();
		}
		// The result is returned by broadcast under AddMedcineActivity's action, not by setResult;
		// the broadcast stays inside this app.
		Intent intent = new Intent(AddMedcineActivity.ACTION_RESULTINFO);
		intent.putExtra(AddMedcineActivity.DRUGESINFO, infos);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * A new popup is built on each call. The field keeps the latest one so that itemsOnClick can
	 * dismiss it.
	 */
	private void showSelectNameModePopupWindow(int select, String[] values) {
		selectNameModePopupWindow = new SelectNameModePopupWindow(this,
				itemsOnClick, valueChangeListener, select, values);
		selectNameModePopupWindow.showAtLocation(
				(View) findViewById(R.id.activity_edit_medcine), Gravity.BOTTOM, 0, 0);
	}

	private class ViewHolder_h {
		Button btn_drug;
	}

	private class list_viewHolder {
		TextView tv_name, tv_num, tv_mode;
		ImageButton btn_less, btn_more;
		Button btn_delete;
		RelativeLayout rl_relate;
	}

	Toast toast = null;

	void showToast(String s) {
		// Cancels any toast still showing so that repeated messages replace each other instead of
		// queuing.
		if (toast != null) {
			toast.cancel();
		}
		LayoutInflater inflater = getLayoutInflater();
		View toastView = inflater.inflate(R.layout.toastshow, null);
		TextView textView = (TextView) toastView
				.findViewById(R.id.toastshow);
		textView.setText(s);
		toast = new Toast(this);
		float mDensity = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(toastView);
		toast.show();
	}
	
}
