/*
 * Shows an array of strings as blue buttons in a grid and sets the grid's height so every row
 * fits. The overridden notifyDataSetChanged does the resizing, so it runs from the constructor,
 * from setLengType and on any outside refresh.
 */
package com.pelvivo.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.pelvivo.smartech.R;

public class GridViewHistoryAdapter extends BaseAdapter
{
	Context context;
	String[] strings;
	/**
	 * A value of 1 selects three columns; any other value keeps two.
	 */
	int lengType = 0;
	GridView gridView;

	public GridViewHistoryAdapter(Context context, GridView gridView,
			String[] strings)
	{
		super();
		this.context = context;
		this.strings = strings;
		this.gridView = gridView;
		notifyDataSetChanged();
	}

	public void setLengType(int type)
	{
		this.lengType = type;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return strings == null ? 0 : strings.length;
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
		ViewHolder_h holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder_h();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_symptom, null);
			holder.btn_drug = (Button) convertView.findViewById(R.id.btn_drugs);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder_h) convertView.getTag();
		}
		holder.btn_drug.setText(strings[position].toString());
		holder.btn_drug.setBackgroundResource(R.drawable.bg_button_blue);

		return convertView;
	}

	private class ViewHolder_h
	{
		Button btn_drug;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		int columns = 2;
		if (lengType == 1)
		{
			columns = 3;
		}
		// Rounds up: 5 items in 2 columns give 5 / 2 + 1 = 3 rows, so at density 2.0 the height is
		// 3 * 50 * 2 = 300 pixels.
		int rows = getCount() % columns > 0 ? getCount() / columns + 1
				: getCount() / columns;
		float density = context.getResources().getDisplayMetrics().density;
		// The grid must sit in a RelativeLayout, or this cast throws.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView
				.getLayoutParams();
		params.height = (int) (rows * 50 * density);
		gridView.setLayoutParams(params);
	}

}
