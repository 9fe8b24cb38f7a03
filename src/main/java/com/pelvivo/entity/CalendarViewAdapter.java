package com.pelvivo.entity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvivo.view.CalendarView;

/**
 * Endless month pager over three reused CalendarViews: page p shows views[p % 3]. Each view sits in
 * its own RelativeLayout, because CalendarView changes its RelativeLayout margins to shrink and
 * expand.
 */
public class CalendarViewAdapter extends PagerAdapter {
	private CalendarView[] views;
	private RelativeLayout[] pages;

	public CalendarViewAdapter(CalendarView[] views) {
		this.views = views;
		pages = new RelativeLayout[views.length];
		for (int i = 0; i < views.length; i++) {
			pages[i] = new RelativeLayout(views[i].getContext());
			pages[i].addView(views[i], new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public CalendarView[] getAllItems() {
		return views;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE pages make the pager effectively endless; position % 3 picks the view,
		// so pages 0, 3 and 6 share one.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Three views suffice with the pager's default offscreen limit of 1: the current page and
		// one on each side never share a view.
		RelativeLayout page = pages[position % pages.length];
		// The page may still be attached for the position it showed before; move it to this one.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Nothing: the page is reused and is moved by instantiateItem.
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page itself, so the key is the view.
		return view == object;
	}
}
