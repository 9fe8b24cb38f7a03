/*
 * Binds a list of news items to list rows, each showing a title, a text body and a cover image
 * loaded with Glide. The list given to the constructor or to setNewsList is kept by reference and
 * read on every getView call. Rows are recycled through a ViewHolder stored in each row view's
 * tag.
 */
package com.pelvivo.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.NewsList;
import com.pelvivo.smartech.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 咨询页面资讯adapter
 */
public class ConsultBaseAdapter extends BaseAdapter
{
	private List<NewsList> mNewsList = new ArrayList<NewsList>();
	private LayoutInflater mInflater;
	private Context mContext;
	private ListView mListView;

	public ConsultBaseAdapter(Context context, ListView listView,
			List<NewsList> newsList)
	{
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mListView = listView;
		this.mNewsList = newsList;
	}

	/**
	 * Only swaps the reference; the rows are not redrawn until notifyDataSetChanged is called.
	 */
	public void setNewsList(List<NewsList> newsList)
	{
		this.mNewsList = newsList;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the ListView shows no rows instead of failing here.
		return mNewsList == null ? 0 : mNewsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mNewsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder from its tag. The title and text of each item must be non-null, because toString
		// is called on them.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listview_echinfo_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_title.setText(mNewsList.get(position).getNewsTitle()
				.toString());
		holder.tv_content.setText(mNewsList.get(position).getNewsInfo()
				.toString());
		String img = mNewsList.get(position).getCoverImg();
		Glide.with(mContext).load(img)
				.placeholder(R.drawable.icon_newinfo_default)
				.into(holder.iv_img);
		return convertView;
	}

}
