/*
 * Extends the chart library's LineChart and draws extra markers on top after the library has drawn
 * the chart. Callers pass in dose records and a list of maximum temperatures. onDraw places one
 * icon for each record at the x position of its time of day, in a row chosen by the record type.
 * It then writes each positive temperature as a label in one of 24 equal columns, placed higher
 * for higher temperatures. The unit shown follows the metric setting in MySharedPreferences.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.chart.DoseRecordBean;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyLinechart extends LineChart {
	ArrayList<Boolean> medicineBooleans = new ArrayList<>();
	ArrayList<Boolean> tempdownBooleans = new ArrayList<>();
	ArrayList<DoseRecordBean> doseRecordBeans = new ArrayList<>();
	ArrayList<Float> maxTemps = new ArrayList<>();

	public MyLinechart(Context context) {
		super(context);
	}

	/**
	 * The constructors that take attributes clear the will-not-draw flag, so this view's onDraw
	 * runs.
	 */
	public MyLinechart(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	public MyLinechart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setWillNotDraw(false);
	}

	/**
	 * Keeps the given list itself rather than a copy. A null list throws at the size() call in the
	 * log line.
	 */
	public void setDoseRecords(ArrayList<DoseRecordBean> doseRecords) {
		this.doseRecordBeans = doseRecords;
		Log.i("时间数据1", "" + doseRecordBeans.size());
	}

	public void setMaxTemps(ArrayList<Float> maxTemps) {
		this.maxTemps = maxTemps;
		Log.i("最高温度", "" + maxTemps.size());
	}

	public ArrayList<DoseRecordBean> getDoseRecords() {
		return doseRecordBeans;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Log.i("onDraw", "" + doseRecordBeans.size());
		for (int i = 0; i < doseRecordBeans.size(); i++) {
			try {
				// Dose times must match yyyy-MM-dd HH:mm. A record that fails to parse has its
				// stack trace printed and is skipped.
				Date d = sdf.parse(doseRecordBeans.get(i).getDoseTime());
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// This is the time of day as a fraction of 24 hours, so 06:30 gives 0.25 + 0.0208
				// = 0.2708. Subtracting 20 from time * width centres the 40 px icon on that point.
				float time = hour / 24F + minute / 60F / 24F;
				// Types 0, 1 and 2 draw their icon at y = 20, 80 and 120 px, and any other type
				// draws nothing.
				switch (doseRecordBeans.get(i).getType()) {
					case 0:
						Bitmap bitmapFUYAO = BitmapFactory.decodeResource(getResources(), R.drawable.icon_fuyaozhiliao);
						if (bitmapFUYAO != null) {
							bitmapFUYAO = scaleBitmap(bitmapFUYAO, 40, 40);
							canvas.drawBitmap(bitmapFUYAO, time * width - 20, 20, paint);
						}
						break;
					case 1:
						Bitmap bitmapKANG = BitmapFactory.decodeResource(getResources(), R.drawable.icon_cooling_down_blue);
						if (bitmapKANG != null) {
							bitmapKANG = scaleBitmap(bitmapKANG, 40, 40);
							canvas.drawBitmap(bitmapKANG, time * width - 20, 80, paint);
						}
						break;
					case 2:
						Bitmap bitmapYAO = BitmapFactory.decodeResource(getResources(), R.drawable.icon_round_yao);
						if (bitmapYAO != null) {
							bitmapYAO = scaleBitmap(bitmapYAO, 40, 40);
							canvas.drawBitmap(bitmapYAO, time * width - 20, 120, paint);
						}
						break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		paint.setColor(getResources().getColor(R.color.item_green));
		paint.setTextSize(Utils.convertDpToPixel(10));
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		// Index i selects the column: x = ((i + 0.4) / 24) * width - 20. Values of 0 or below are
		// not drawn.
		for(int i=0;i<maxTemps.size();i++){
			if(maxTemps.get(i)>0F) {
           // Maps 31 to 41 degrees onto 1 to 0 of the height, clamped to the range 0.08 to 0.94.
           // For example, 37 gives 1 - 6 / 10 = 0.4, so the text baseline sits at 40% of the
           // height.
           float heightFraction=1-(maxTemps.get(i)-31)/(41-31);
				if (heightFraction < 0.08) {
					heightFraction = 0.08F;
				}
				if (heightFraction > 0.94) {
					heightFraction = 0.94F;
				}
				// Metric 0 shows the stored value followed by ℃. Any other value converts it with
				// Util.centigradeToFahrenheit and appends F.
				if(MySharedPreferences.getInstance(getContext().getApplicationContext()).getMetric()== 0) {
					canvas.drawText(String.valueOf(maxTemps.get(i)) + "℃", ((i + 0.40F) / 24) * width - 20, heightFraction * height, paint);
				}else {
					canvas.drawText(Util.centigradeToFahrenheit(maxTemps.get(i)) + "F", ((i + 0.40F) / 24) * width - 20, heightFraction * height, paint);
				}
			}
        }
		Log.i("调用invalidate();", "invalidate();");
	}
	/**
	 * Returns a new filtered bitmap scaled by separate x and y factors. For example, scaling 80 x
	 * 60 to 40 x 40 uses factors of 0.5 and 0.667.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
}
