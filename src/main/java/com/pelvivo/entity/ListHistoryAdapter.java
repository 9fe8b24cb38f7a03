/*
 * Parses a medicine string into entries and lists each one as a row with a name, a count shown as
 * "X n" and a mode. Parsing happens once, in the constructor, and the list holds only what that
 * string produced. The overridden notifyDataSetChanged sets the ListView's height to fit all rows,
 * so the list must sit in a RelativeLayout.
 */
package com.pelvivo.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.smartech.R;

import java.util.ArrayList;

public class ListHistoryAdapter extends BaseAdapter
{

	Context context;
	ArrayList<MedicineInfo> medicineInfos = new ArrayList<MedicineInfo>();
	ListView listView;
	String drugsName;

	public ListHistoryAdapter(Context context, ListView listView,
			String drugsName)
	{
		this.context = context;
		this.listView = listView;
		this.drugsName = drugsName;
		ArrayList<MedicineInfo> tempMedicineInfos = new ArrayList<MedicineInfo>();
		// A null or empty string leaves the list empty, and the height is still set, to zero.
		if (drugsName != null && !drugsName.equals(""))
		{
			// Entries are split on ';' and fields on ':'. For example, "A:2:oral;B:1:drops" gives
			// two entries, the first with name A, count 2 and mode oral. An entry with fewer than
			// three fields or a non-integer count throws.
			String entries[] = drugsName.split(";");
			for (int i = 0; i < entries.length; i++)
			{
				String parts[] = entries[i].split(":");
				MedicineInfo info = new MedicineInfo();
				info.setName(parts[0]);
				info.setNum(Integer.parseInt(parts[1]));
				info.setMode(parts[2]);
				tempMedicineInfos.add(info);

			}
			medicineInfos.addAll(tempMedicineInfos);

		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return medicineInfos == null ? 0 : medicineInfos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		list_viewHolder holder = null;
		if (convertView == null)
		{
			holder = new list_viewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_drugs_history, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tv_mode = (TextView) convertView.findViewById(R.id.tv_mode);
			convertView.setTag(holder);
		}
		else
		{
			holder = (list_viewHolder) convertView.getTag();
		}
		MedicineInfo info = medicineInfos.get(position);
		holder.tv_name.setText("" + info.getName());
		holder.tv_num.setText("X " + info.getNum());
		holder.tv_mode.setText("" + info.getMode());

		return convertView;
	}

	private class list_viewHolder
	{
		TextView tv_name;
		TextView tv_num;
		TextView tv_mode;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();

		float density = context.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		// Each row takes 80 dp: 3 entries at density 1.5 give 3 * 80 * 1.5 = 360 pixels.
		params.height = (int) (getCount() * 80 * density);
		listView.setLayoutParams(params);
	}

}
