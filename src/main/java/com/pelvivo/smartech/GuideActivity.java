/*
 * Shows a four-page swipeable introduction, each page one full-screen image decoded from a
 * drawable, and reveals the enter row only on the last page. onCreate reads the FLAG extra,
 * inflates the layout and attaches the inner adapter, which builds each page on demand and stores
 * the latest decoded image in the shared bmp field. EnterAction then either opens the login screen
 * or simply closes, depending on FLAG.
 */
package com.pelvivo.smartech;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivo.login.LoginActivity;

import java.io.InputStream;
import java.util.Locale;

public class GuideActivity extends BaseActivity {
	View view;
	ImageView guide_image_area;
	LinearLayout line_enter;
 
	Bitmap bmp;
	boolean isCN=true;

	/**
	 * Always overwritten in onCreate: a missing FLAG extra yields 1 there, so this initial 2 never
	 * survives.
	 */
	private int flag = 2;

	private View mView;
	private LayoutInflater mInflater;
	private androidx.viewpager.widget.ViewPager mViewPager;
	ImageView start;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		flag = intent.getIntExtra("FLAG", 1);

		mInflater = getLayoutInflater();
		// True only when the configured locale's country code is exactly "CN".
		isCN=getResources().getConfiguration().locale.getCountry().equals("CN");
		
		mView = mInflater.inflate(R.layout.activity_guide2, null);

		mViewPager = (androidx.viewpager.widget.ViewPager) mView.findViewById(R.id.myviewpager);
		line_enter=(LinearLayout) mView.findViewById(R.id.line_enter);
		setContentView(mView);
		 
		// Hidden at start because the pager opens on position 0, which is not the last page.
		line_enter.setVisibility(View.INVISIBLE);

		mViewPager.setAdapter(new MyPagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 只在最后一页显示进入按钮
				if (position <= 2 ) {
					// Positions 0, 1 and 2 hide the row; only position 3, the last of the four
					// pages from getCount, shows it.
					line_enter.setVisibility(View.INVISIBLE);
				}
				else {
					line_enter.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * The page key is the inflated view itself, so removing that object from the pager
		 * discards the page.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {

			((androidx.viewpager.widget.ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// Each call inflates a fresh page, so view and guide_image_area always point at the
			// most recently built page, not the one currently on screen.
			view = mInflater.inflate(R.layout.guide_one, null);

			guide_image_area = (ImageView) view.findViewById(R.id.guide_image_area);
			 
			if (bmp != null) {
				if (bmp.isRecycled()) {
					bmp.prepareToDraw();
				}
			}
			String country = Locale.getDefault().getCountry();
			// 按页面位置加载引导图片
			switch (position) {

	        case 0:
				bmp = readBitMap(GuideActivity.this, R.drawable.ech_guid_one);
				guide_image_area.setImageBitmap(bmp);
	            break;
	        case 1:
				bmp = readBitMap(GuideActivity.this, R.drawable.ech_guid_two);
				guide_image_area.setImageBitmap(bmp);
	            break;
	        case 2:
				bmp = readBitMap(GuideActivity.this, R.drawable.ech_guid_three);
				guide_image_area.setImageBitmap(bmp);
	            break;
	        case 3:
				bmp = readBitMap(GuideActivity.this, R.drawable.ech_guid_four);
				guide_image_area.setImageBitmap(bmp);
	            break;
	        // Any position outside 0 to 3 leaves the image empty, although getCount keeps the
	        // pager inside that range.
	        default:
	            break;
	        }
			
			// The page id is set to its position, so page n has id n.
			view.setId(position);// 添加位置
			
			((androidx.viewpager.widget.ViewPager) container).addView(view);
			 
			return view;
		}

		@Override
		public int getCount() {
			// Four pages, matching cases 0 to 3 above and the last-page check in onPageSelected.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as its key.
			return view == object;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	 
	/**
	 * When flag is 1 it opens login and finishes, so Back does not return to the guide; when flag
	 * is 2 it only finishes; any other value does nothing.
	 */
	public void EnterAction(View v) {
		if (flag == 1) {
			// 界面跳转
			Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (flag == 2) {
			finish();
		}

	}

	/**
	 * 以最省内存的方式读取本地资源的图片
	 * 
	 * @param context
	 * @param resId
	 * @return
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, halving memory for these
		// opaque images.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// Both purge flags are ignored by the platform from Android 5.0 onward, so on newer
		// devices only the pixel format saves memory.
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);

		// BitmapFactory returns null when the stream cannot be decoded, and setImageBitmap then
		// shows nothing.
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/*
	 * Bitmap回收
	 */
	private void recycle(Bitmap bitmap) {
		// Skips null and already recycled bitmaps, then asks for a garbage collection after
		// freeing the pixels.
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
		}
	}
}
