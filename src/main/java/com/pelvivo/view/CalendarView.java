/*
 * Draws a six-row, seven-column month grid on a Canvas, padding the shown month with the last days
 * of the previous month and the first days of the next, and reports taps on days of the shown
 * month to a listener. Each change of the shown month (init, setCurrentDay, setToToday, leftSlide,
 * rightSlide) rebuilds the dateCells list through initdatasWithDate. onDraw then walks that list,
 * copies per-day temperature and medicine flags onto the cells, and lets each DateCell draw
 * itself. Vertical drags on a root RelativeLayout change this view's top and bottom margins so
 * that only the selected cell's row stays visible (shrink) or the full grid returns (expand). Cell
 * positions, selection and margins all use cellSize, which onMeasure sets.
 */
package com.pelvivo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvivo.smartech.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Custom View holding the month grid state, the touch handling and the margin animation.
 */
public class CalendarView extends View {
	private String TAG = "CalendarView";

	/**
	 * One Paint shared by every cell; drawSelf changes its color, style and stroke width on each
	 * call, so each branch sets the color it needs before drawing.
	 */
	Paint paint = new Paint();
	
	private MyScrollView scrollView;
	/**
	 * Duration in milliseconds for the animated shrink and expand.
	 */
	private long shrinkAnimationDuration = 500;


	/**
	 * Grid size: 6 rows by 7 columns, so initdatasWithDate always builds 42 cells.
	 */
	private int totalHangNum = 6;
	private int totalLieNum = 7;

	float cellSize;// 日期格子的边长
	float cellMargin;
	/**
	 * width and height are set in onSizeChanged; height is used for the bottom-margin target when
	 * shrinking.
	 */
	float width;
	float height;
	private float density;
	/**
	 * Created lazily on the first shrink or expand and reused afterwards with new start and end
	 * values.
	 */
	private ValueAnimator layoutTopAnimator, layoutBottomAnimator;

	// 日历颜色
	private int Color_PastMonth = Color.parseColor("#9c9c9c");
	private int Color_CurrentMonth = Color.parseColor("#31468f");
	private int Color_NextMonth = Color.parseColor("#9c9c9c");
	private int Color_SelectedDay = Color.parseColor("#3cad99");

	/**
	 * Month being shown; its day field marks which cell gets State.TODAY and the initial
	 * selection.
	 */
	private DateModel currentDate;
	private ArrayList<DateCell> dateCells = new ArrayList<CalendarView.DateCell>();
	/**
	 * Number of leading previous-month cells, used in onDraw to line up the flag lists with day 1.
	 */
	private int pastMonthDaysCount;
	/**
	 * Index into dateCells; because cells are appended in row-major order it also equals hang * 7
	 * + lie of the selected cell.
	 */
	int selectedCellIndex;
	float textHeight;
	float orignalEventY;

	/**
	 * May be null, in which case taps still move the selection but nothing is reported.
	 */
	private OnDateClickListener dateClickListener;

	// 是否有体温，用药 记录
	ArrayList<Boolean> tempBooleans = new ArrayList<Boolean>();
	/**
	 * Both lists are read by day: entry 0 belongs to day 1 of the shown month.
	 */
	ArrayList<Boolean> medicinesBooleans = new ArrayList<Boolean>();

	/**
	 * position is the zero-based count of shown-month cells before the tapped one, so it equals
	 * the day minus 1.
	 */
	public interface OnDateClickListener {
		void onClick(DateModel dateModel, int position);
	}

	public CalendarView(Context context, OnDateClickListener dateClickListener) {
		super(context);
		this.dateClickListener = dateClickListener;
		init();
	}

	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void setBelowScrollView(MyScrollView scrollView) {
		this.scrollView = scrollView;
	}

	View rootView;
	private float imageSize;

	/**
	 * Sets up the paint, measures the digit height used for vertical centering, points currentDate
	 * at the device's current date and builds the cells before the first draw.
	 */
	private void init() {
		density = getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		paint.setTextSize(14 * density);
		paint.setStrokeWidth(1.5f * density);
		paint.setColor(Color.RED);
		paint.setTextAlign(Paint.Align.CENTER);
		textHeight = getTextHeight(paint, "11");// 文字的高度
		currentDate = new DateModel();
		currentDate.year = getYear();
		currentDate.month = getMonth();
		currentDate.day = getCurrentMonthDay();
		initdatasWithDate(currentDate);
		// Icon side of 10dp, used to offset the icons from the cell center.
		imageSize = dpToPx(10f);
	}

	/**
	 * A different day in the same year and month returns early, so neither the cells nor the TODAY
	 * mark change in that case.
	 */
	public void setCurrentDay(DateModel currentDate) {

		// 判断是否需要刷新

		if (this.currentDate.year == currentDate.year
				&& this.currentDate.month == currentDate.month) {
			return;
		}

		// The caller's object is kept by reference, and leftSlide and rightSlide later change its
		// fields in place.
		this.currentDate = currentDate;
		// A day below 1 is raised to 1 so the first day of the month becomes the selected cell.
		if (this.currentDate.day < 1) {
			this.currentDate.day = 1;
		}

		Log.e(TAG, " setCurrentDay:" + this.currentDate.toString());
		initdatasWithDate(this.currentDate);
		invalidate();
	}

	public void setToToday() {
		currentDate = new DateModel();
		currentDate.year = getYear();
		currentDate.month = getMonth();
		currentDate.day = getCurrentMonthDay();
		initdatasWithDate(currentDate);
		invalidate();
	}

	/**
	 * Steps back one month, wrapping January of one year to December of the year before, and sets
	 * the day to 1 so day 1 is marked and selected.
	 */
	public void leftSlide() {
		if (currentDate.month == 1) {
			currentDate.month = 12;
			currentDate.year--;
		} else {
			currentDate.month--;
		}
		currentDate.day = 1;
		initdatasWithDate(currentDate);
		invalidate();
	}

	/**
	 * Steps forward one month, wrapping December to January of the next year. The day is kept;
	 * when it does not exist in the new month (31 going into a 30-day month), no cell matches and
	 * the selection falls back to day 1.
	 */
	public void rightSlide() {

		if (currentDate.month == 12) {
			currentDate.month = 1;
			currentDate.year++;
		} else {
			currentDate.month++;
		}

		initdatasWithDate(currentDate);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}

	/**
	 * Width is taken as given and height is six cells, so the grid is made of square cells; for a
	 * width of 1050px cellSize is 150 and the height is 900.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		cellSize = widthSize / 7.0f;
		setMeasuredDimension(widthSize, (int) (cellSize * 6.0f));
	}


	/**
	 * Rebuilds all 42 cells for the month in dateModel: previous-month days fill columns before
	 * the first weekday, then the month's days follow, and next-month days fill the rest.
	 */
	private void initdatasWithDate(DateModel dateModel) {
		// 计算当月一号的位置和月天数
		int firstDayWeek = getWeekDayFromDate(dateModel.year, dateModel.month);
		int thisMonthDays = getMonthDays(dateModel.year, dateModel.month);

		Log.e("", "firstDayWeek  :" + firstDayWeek + " currendMonth:"
				+ getMonth());

		dateCells.clear();

		pastMonthDaysCount = firstDayWeek;
		// 上个月所占天数
		for (int i = 0; i < firstDayWeek; i++) {
			DateModel tempDate = getLastMonthDayDesc(currentDate, firstDayWeek
					- 1 - i);

			DateCell dateCell = new DateCell(tempDate, State.PAST_MONTH_DAY, 0,
					i);
			dateCells.add(dateCell);
		}

		// 本月
		int lastHang = 0;
		int lastLie = 0;
		for (int i = 0; i < thisMonthDays; i++) {

			// Day 1 is the default selection, replaced below when a cell matches dateModel's day.
			if (i == 0) {
				selectedCellIndex = dateCells.size();
			}

			DateModel tempDate = new DateModel();
			tempDate.year = currentDate.year;
			tempDate.month = currentDate.month;
			tempDate.day = i + 1;

			// Row and column come from the offset into the grid: with firstDayWeek 3, day 10 (i =
			// 9) gives 12 / 7 = row 1 and 12 % 7 = column 5.
			int hang = (firstDayWeek + i) / totalLieNum;
			int lie = (firstDayWeek + i) % totalLieNum;
			lastHang = hang;
			lastLie = lie;

			DateCell dateCell = new DateCell(tempDate,
					State.CURRENT_MONTH_DAY, hang, lie);

			if (tempDate.year == dateModel.year
					&& tempDate.month == dateModel.month
					&& tempDate.day == dateModel.day) {
				dateCell.state = State.TODAY;
				selectedCellIndex = dateCells.size();
				Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd " + dateCell.toString() + "  selectedCellIndex:"
						+ selectedCellIndex);
			}

			dateCells.add(dateCell);
		}

		// The rest of the 42 cells go to the next month; at most 6 + 31 = 37 are used before this,
		// so the count is at least 5.
		int nextCount = totalHangNum * totalLieNum - dateCells.size();

		// 下个月
		int nextHang = lastHang;
		// Next-month cells start one column after the month's last day, and the division carries
		// them into the next row: a last day in row 4, column 6 gives nextLie 7, so the first
		// next-month cell lands in row 5, column 0.
		int nextLie = lastLie + 1;

		for (int i = 0; i < nextCount; i++) {

			DateModel tempDate = new DateModel();
			tempDate.year = currentDate.year;
			tempDate.month = currentDate.month + 1;
			// December rolls over to January of the next year.
			if (tempDate.month >= 13) {
				tempDate.month = 1;
				tempDate.year += 1;
			}

			int hang = (nextLie + i) / totalLieNum;
			int lie = (nextLie + i) % totalLieNum;

			tempDate.day = i + 1;

			DateCell dateCell = new DateCell(tempDate, State.NEXT_MONTH_DAY,
					hang + nextHang, lie);

			dateCells.add(dateCell);
		}
	}

	/**
	 * Lists are stored by reference and read on every draw; each index is a day of the shown month
	 * minus 1.
	 */
	public void setTempAndMedicineStatus(ArrayList<Boolean> tempBooleans,
			ArrayList<Boolean> medicinesBooleans) {
		this.tempBooleans = tempBooleans;
		this.medicinesBooleans = medicinesBooleans;
		invalidate();
	}

	/**
	 * For each cell at or after the first day of the shown month, index minus pastMonthDaysCount
	 * is its day minus 1 and picks its flags. Next-month cells also reach this range, so they take
	 * list entries past the month's last day when the lists are that long. When an entry is
	 * missing, the cell keeps the flags it already has.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int index = 0;

		for (DateCell dateCell : dateCells) {

			// 取本月的有的天数，绘制是否有体温，用药  起始从上个月天数结束取起  为了对应
			if (index >= pastMonthDaysCount) {
				if (tempBooleans.size() <= index - pastMonthDaysCount
						|| medicinesBooleans.size() <= index - pastMonthDaysCount) {
					Log.e(TAG, "  2222222222222");
				} else {
					boolean temp = tempBooleans.get(index - pastMonthDaysCount);
					boolean medicine = medicinesBooleans.get(index
							- pastMonthDaysCount);
					dateCell.hasTemp = temp;
					dateCell.hasMedicine = medicine;
					Log.e(TAG, "  1111111");
				}
			}

			dateCell.drawSelf(canvas);
			++index;
		}
	}

	/**
	 * Moves both margins to negative values so only the selected row stays in the view's area.
	 * With cellSize 150, height 900 and the selected cell in row 2 (center 375), the top target is
	 * -(375 - 75) = -300 and the bottom target is -(900 - 375 - 75) = -450, which leaves 900 - 300
	 * - 450 = 150px, one row.
	 */
	public void shrink(boolean anim) {

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int curTopMargin = layoutParams.topMargin;
		int curBottomMargin = layoutParams.bottomMargin;

		int targetTopMargin = -(int) (dateCells.get(selectedCellIndex)
				.getCenterY() - cellSize / 2.0f);
		int targetBottomMargin = -(int) (height
				- dateCells.get(selectedCellIndex).getCenterY() - cellSize / 2.0f);

		if (layoutTopAnimator == null) {
			layoutTopAnimator = ValueAnimator
					.ofInt(curTopMargin, targetTopMargin);
			layoutTopAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							layoutParams.topMargin = value;
							setLayoutParams(layoutParams);
						}
					});
		} else {
			layoutTopAnimator.setIntValues(curTopMargin, targetTopMargin);
		}

		// A duration of 0 makes the animator jump straight to the target values.
		if (anim) {
			layoutTopAnimator.setDuration(shrinkAnimationDuration);
		} else {
			layoutTopAnimator.setDuration(0);
		}

		if (layoutBottomAnimator == null) {
			layoutBottomAnimator = ValueAnimator.ofInt(curBottomMargin,
					targetBottomMargin);
			layoutBottomAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
							layoutParams.bottomMargin = value;
							setLayoutParams(layoutParams);
						}
					});
		}

		else {
			layoutBottomAnimator.setIntValues(curBottomMargin,
					targetBottomMargin);
		}

		if (anim) {
			layoutBottomAnimator.setDuration(shrinkAnimationDuration);
		} else {
			layoutBottomAnimator.setDuration(0);
		}

		// When the bottom margin already sits at its target, the top animator is not started and
		// only the bottom one runs.
		if (curBottomMargin != targetBottomMargin) {
			layoutTopAnimator.start();
		}

		layoutBottomAnimator.start();
	}

	/**
	 * Animates both margins back to 0 so the whole grid is shown again; the animators are shared
	 * with shrink, so calling one stops neither before the other restarts them.
	 */
	public void expand(boolean anim) {

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int curTopMargin = layoutParams.topMargin;
		int curBottomMargin = layoutParams.bottomMargin;

		if (layoutTopAnimator == null) {
			layoutTopAnimator = ValueAnimator.ofInt(curTopMargin, 0);
			layoutTopAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
							layoutParams.topMargin = value;
							setLayoutParams(layoutParams);
						}
					});
		} else {
			layoutTopAnimator.setIntValues(curTopMargin, 0);
		}

		if (anim) {
			layoutTopAnimator.setDuration(shrinkAnimationDuration);
		} else {
			layoutTopAnimator.setDuration(0);
		}

		if (layoutBottomAnimator == null) {
			layoutBottomAnimator = ValueAnimator.ofInt(curBottomMargin, 0);
			layoutBottomAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
							layoutParams.bottomMargin = value;
							setLayoutParams(layoutParams);
						}
					});
		} else {
			layoutBottomAnimator.setIntValues(curBottomMargin, 0);
		}

		if (anim) {
			layoutBottomAnimator.setDuration(shrinkAnimationDuration);
		} else {
			layoutBottomAnimator.setDuration(0);
		}

		layoutTopAnimator.start();

		layoutBottomAnimator.start();
	}

	/**
	 * UNREACH_DAY draws no text in drawSelf.
	 */
	enum State {
		TODAY, CURRENT_MONTH_DAY, PAST_MONTH_DAY, NEXT_MONTH_DAY, UNREACH_DAY
	}

	/**
	 * One grid cell: hang selects the row (y) and lie the column (x), and both are multiplied by
	 * cellSize to place the cell.
	 */
	private class DateCell {
		public DateModel date;
		public State state;
		public int hang;
		public int lie;
		public boolean hasTemp;
		public boolean hasMedicine;

		public DateCell(DateModel date, State state, int hang, int lie) {
			super();
			this.date = date;
			this.state = state;
			this.hang = hang;
			this.lie = lie;
		}

		private float getCenterX() {
			return lie * cellSize + cellSize / 2.0f;
		}

		private float getCenterY() {
			return hang * cellSize + cellSize / 2.0f;
		}

		/**
		 * Text is drawn with its baseline at center + textHeight / 2 so the digits sit vertically
		 * centered in the cell, using the center alignment set in init.
		 */
		public void drawSelf(Canvas canvas) {

			switch (state) {
			case TODAY:
				paint.setColor(Color_CurrentMonth);
				canvas.drawText(date.day + "", getCenterX(), getCenterY()
						+ (textHeight / 2.0f), paint);

				// TODAY also gets an outline ring with a radius of 0.35 cells; the stroke width
				// and fill style are reset afterwards so later text is drawn filled.
				paint.setColor(Color_SelectedDay);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.5f * density);
				canvas.drawCircle(getCenterX(), getCenterY(),
						(cellSize / 2.0f) * 0.7f, paint);
				paint.setStrokeWidth(1f * density);
				paint.setStyle(Paint.Style.FILL);

				break;

			case CURRENT_MONTH_DAY:
				paint.setColor(Color_CurrentMonth);
				canvas.drawText(date.day + "", getCenterX(), getCenterY()
						+ (textHeight / 2.0f), paint);
				break;

			case PAST_MONTH_DAY:
				paint.setColor(Color_PastMonth);
				canvas.drawText(date.day + "", getCenterX(), getCenterY()
						+ (textHeight / 2.0f), paint);
				break;

			case NEXT_MONTH_DAY:
				paint.setColor(Color_NextMonth);
				canvas.drawText(date.day + "", getCenterX(), getCenterY()
						+ (textHeight / 2.0f), paint);
				break;

			case UNREACH_DAY:
			default:
				break;
			}

			// Compares the row-major position with selectedCellIndex. The selected cell gets a
			// filled circle slightly larger than the TODAY ring, with its number redrawn in white
			// on top.
			if (selectedCellIndex == hang * totalLieNum + lie) {
				Log.e(TAG, "  selectedCellIndex:" + selectedCellIndex
						+ " hang: " + this.hang + " lie:" + this.lie);
				paint.setColor(Color_SelectedDay);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(getCenterX(), getCenterY(),
						(cellSize / 2.0f) * 0.73f, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(date.day + "", getCenterX(), getCenterY()
						+ (textHeight / 2.0f), paint);
			}

			// The medicine icon is placed right of center and the temperature icon left of center,
			// both above the text. Each is decoded and scaled again on every draw.
			if (hasMedicine) {
				drawImage(canvas, R.drawable.icon_jiangwen,
						(getCenterX() + (imageSize / 2) + dpToPx(1f)),
						(getCenterY() - (textHeight / 2.0f) - dpToPx(2f) - (imageSize / 2)),
						dpToPx(10f), dpToPx(10f), paint);
			}

			if (hasTemp) {
				drawImage(canvas, R.drawable.icon_celiang,
						(getCenterX() - (imageSize / 2) - dpToPx(1f)),
						(getCenterY() - (textHeight / 2.0f) - dpToPx(2f) - (imageSize / 2)),
						dpToPx(10f), dpToPx(10f), paint);
			}
		}

		@Override
		public String toString() {
			return " DateCell:" + date.toString() + "   \ufffd\u18fa" + hang + " \ufffd\ufffd:"
					+ lie + "\n";
		}
	}

	/**
	 * Positive sizes that would come out below one pixel are rounded up to 1 so they stay visible;
	 * 0.5dp at density 1 returns 1 instead of 0.5.
	 */
	private float dpToPx(float dp) {
		float pixels = dp * density;
		if (dp > 0 && pixels > 0 && pixels < 1) {
			return 1;
		} else {
			return pixels;
		}
	}

	/* 获取文字高度 */
	private int getTextHeight(Paint paint, String str) {
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length() - 1, rect);
		return rect.height();
	}

	/* 获取文字宽度 */
	private int getTextWidth(Paint paint, String str) {
		return (int) paint.measureText(str);
	}

	/**
	 * Degrees to radians, so 180 becomes π.
	 */
	private float degreeToRa(float degree) {
		return (float) (degree * Math.PI / 180);
	}

	private class Point {
		public float x;
		public float y;

		public Point(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Direction values held in scrollstate between a drag's moves and its release.
	 */
	private final int Scrolling_Down = 1;
	private final int Scrolling_UP = 2;

	int state = 0;

	private void changeMarginTop(int margin) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		layoutParams.topMargin = margin;
		setLayoutParams(layoutParams);
	}

	/**
	 * Gives the root layout the drag listener, so vertical drags anywhere in it move this view's
	 * margins.
	 */
	public void setRootLayout(RelativeLayout rootView) {
		this.rootView = rootView;
		this.rootView.setOnTouchListener(rootviewTouchListener);
	}

	float oldEventY;

	/**
	 * Moves send the change since the previous event: a finger moving up calls onScrollingUp with
	 * a positive delta, and a finger moving down calls onScrollingDown with a negative one (its
	 * absolute value is used there). The last direction decides on release whether to shrink or
	 * expand.
	 */
	View.OnTouchListener rootviewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				Log.e("",
						"rootview  ACTION_DOWN y:" + event.getY() + " scroll y:" + getScrollY());
				oldEventY = event.getY();
				orignalEventY = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				// scrollstate stays 0 until the first move, so a tap without movement runs
				// neither.
				if (scrollstate == Scrolling_UP) {
					onScrolledUp();
				} else if (scrollstate == Scrolling_Down) {
					onScrolledDown();
				}

				break;

			case MotionEvent.ACTION_MOVE:
				Log.e("",
						"rootview ACTION_MOVE y:" + event.getY() + " scroll y:" + getScrollY());

				if (oldEventY > event.getY()) {
					scrollstate = Scrolling_UP;
					onScrollingUp((int) (oldEventY - event.getY()));
				}
				else if (oldEventY < event.getY()) {
					scrollstate = Scrolling_Down;
					onScrollingDown((int) (oldEventY - event.getY()));
				}

				// Storing the last y keeps each delta incremental instead of measured from the
				// touch-down point.
				oldEventY = event.getY();

				break;

			default:
				break;
			}
			// Returning true keeps the root layout receiving the move and up events of the
			// gesture.
			return true;
		}
	};

	int scrollstate;

	/**
	 * On release the touch point is mapped to a cell: with cellSize 150, x = 400 and y = 200 give
	 * column 2, row 1 and index 9.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!isStable()) {
				return true;
			}

			int lie = (int) (event.getX() / cellSize);
			int hang = (int) (event.getY() / cellSize);
			int index = lie + hang * totalLieNum;

			// 手指在日历外抬起时不处理
			if (index < 0 || index >= dateCells.size()) {
				return true;
			}

			Log.e(TAG,"dateCells.get(index).state :" + (dateCells.get(index).state == State.CURRENT_MONTH_DAY));
			Log.e(TAG,"dateCells.get(index).state == State.TODAY"+ (dateCells.get(index).state == State.TODAY));
			
			// Only shown-month cells can be selected; taps on padding cells only trigger a redraw.
			if (dateCells.get(index).state == State.CURRENT_MONTH_DAY
					|| dateCells.get(index).state == State.TODAY) {

				selectedCellIndex = index;

				invalidate();

				if (dateClickListener != null) {
					// Counts the shown-month cells before the tapped one; this gives the position
					// passed to the listener, the day minus 1.
					int thisMonthIndex = 0;

					for (int i = 0; i < dateCells.size(); i++) {
						if (dateCells.get(i).state == State.CURRENT_MONTH_DAY
								|| dateCells.get(i).state == State.TODAY) {
							if (index == i) {
								break;
							}
							thisMonthIndex += 1;
						}
					}

					dateClickListener.onClick(dateCells.get(index).date,
							thisMonthIndex);
				}
			} 

			invalidate();
		}

		else if (event.getAction() == MotionEvent.ACTION_DOWN) {

			Log.e(TAG, "calendar  ACTION_DOWN:" + event.getY());
		}

		if (hasShrinked()) {
			Log.e(TAG, "event.getY() :" + event.getY());
			Log.e(TAG,
					"dateCells.get(selectedCellIndex).getCenterY() - cellSize / 2.0f :"
							+ (dateCells.get(selectedCellIndex).getCenterY() - cellSize / 2.0f));
			Log.e(TAG,
					"dateCells.get(selectedCellIndex).getCenterY() + cellSize / 2.0f)"
							+ (dateCells.get(selectedCellIndex).getCenterY() + cellSize / 2.0f));
			if (event.getY() > dateCells.get(selectedCellIndex).getCenterY()
					- cellSize / 2.0f
					&& event.getY() < dateCells.get(selectedCellIndex)
							.getCenterY() + cellSize / 2.0f) {

				int lie = (int) (event.getX() / cellSize);
				int hang = (int) (event.getY() / cellSize);
				int index = lie + hang * totalLieNum;

				if (dateCells.get(index).state == State.CURRENT_MONTH_DAY
						|| dateCells.get(index).state == State.TODAY) {

					selectedCellIndex = index;

					invalidate();

					if (dateClickListener != null) {
						int thisMonthIndex = 0;
						for (int i = 0; i < dateCells.size(); i++) {
							if (dateCells.get(i).state == State.CURRENT_MONTH_DAY
									|| dateCells.get(i).state == State.TODAY) {
								if (index == i) {
									break;
								}
								thisMonthIndex += 1;
							}
						}

						dateClickListener.onClick(dateCells.get(index).date,
								thisMonthIndex);
					}

				}

				return true;
			}

			else {
				return false;
			}
		}


		// Returning true, also for ACTION_DOWN, is what makes Android deliver the later ACTION_UP
		// to this view.
		return true;
	}

	boolean hasShrinked() {

		return false;
	}

	/**
	 * Called on release after an upward drag; animates into the one-row state.
	 */
	public void onScrolledUp() {
		shrink(true);
	}

	boolean isStable() {

		return true;
	}

	public void onScrolledDown() {

		expand(true);
	}

	/**
	 * Margins are handled as positive distances here and negated when written back. When applying
	 * the delta would reach or pass a target, both margins snap to their targets. Otherwise the
	 * delta is split between the two margins by the ratio of their remaining distances. With both
	 * margins at 0, targets 300 and 450 and a delta of 30: topDiff is -270, bottomDiff is -420,
	 * and beyond = 270/420 * 30 ≈ 19.3. That gives top -19 and bottom -10.
	 */
	public void onScrollingUp(int scrollDelta) {

		scrollDelta = Math.abs(scrollDelta);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int curTopMargin = Math.abs(layoutParams.topMargin);
		int curBottomMargin = Math.abs(layoutParams.bottomMargin);

		int targetTopMargin = (int) (dateCells.get(selectedCellIndex)
				.getCenterY() - cellSize / 2.0f);
		int targetBottomMargin = (int) (height
				- dateCells.get(selectedCellIndex).getCenterY() - cellSize / 2.0f);

		int curTopDiff = curTopMargin + scrollDelta - targetTopMargin;
		int curBottomDiff = curBottomMargin + scrollDelta - targetBottomMargin;

		if (Math.abs(curBottomDiff) < Math.abs(curTopDiff)) {

			if (curTopDiff >= 0) {
				layoutParams.bottomMargin = -targetBottomMargin;
				layoutParams.topMargin = -targetTopMargin;
			} else {
				float beyond = curBottomDiff * 1.0f / curTopDiff * scrollDelta;

				layoutParams.topMargin = (int) (-curTopMargin - (scrollDelta - beyond));
				layoutParams.bottomMargin = (int) (-curBottomMargin - beyond);
			}

		}

		else {
			if (curBottomDiff >= 0) {
				layoutParams.bottomMargin = -targetBottomMargin;
				layoutParams.topMargin = -targetTopMargin;
			} else {

				float beyond = curTopDiff * 1.0f / curBottomDiff * scrollDelta;
				layoutParams.bottomMargin = (int) (-curBottomMargin - (scrollDelta - beyond));
				layoutParams.topMargin = (int) (-curTopMargin - beyond);
			}
		}

		setLayoutParams(layoutParams);
	}

	/**
	 * Shrinks both margins toward 0 and returns early when they are already 0. With margins 300
	 * and 450 and a delta of 30: topDiff is 330, bottomDiff is 480, beyond = 330/480 * 30 ≈ 20.6,
	 * so bottom becomes -440 and top becomes -279. When a result would turn positive, both margins
	 * are set to 0.
	 */
	public void onScrollingDown(int scrollDelta) {

		scrollDelta = Math.abs(scrollDelta);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int curTopMargin = Math.abs(layoutParams.topMargin);
		int curBottomMargin = Math.abs(layoutParams.bottomMargin);

		if (curBottomMargin == 0 && curTopMargin == 0) {
			return;
		}

		int targetTopMargin = 0;
		int targetBottomMargin = 0;

		int curTopDiff = curTopMargin + scrollDelta - targetTopMargin;
		int curBottomDiff = curBottomMargin + scrollDelta - targetBottomMargin;

		if (Math.abs(curBottomDiff) < Math.abs(curTopDiff)) {
			if (curTopDiff > 0) {

				float beyond = curBottomDiff * 1.0f / curTopDiff * scrollDelta;

				layoutParams.topMargin = -(int) (curTopMargin - (scrollDelta - beyond));
				layoutParams.bottomMargin = -(int) (curBottomMargin - beyond);

				if (layoutParams.bottomMargin > 0
						|| layoutParams.topMargin > 0) {
					layoutParams.bottomMargin = 0;
					layoutParams.topMargin = 0;
				}

			} else {
				layoutParams.bottomMargin = 0;
				layoutParams.topMargin = 0;
			}

		}

		else {
			if (curBottomDiff > 0) {
				float beyond = curTopDiff * 1.0f / curBottomDiff * scrollDelta;

				layoutParams.bottomMargin = -(int) (curBottomMargin - (scrollDelta - beyond));
				layoutParams.topMargin = -(int) (curTopMargin - beyond);

				if (layoutParams.bottomMargin > 0
						|| layoutParams.topMargin > 0) {
					layoutParams.bottomMargin = 0;
					layoutParams.topMargin = 0;
				}

			} else {
				layoutParams.bottomMargin = 0;
				layoutParams.topMargin = 0;
			}
		}

		setLayoutParams(layoutParams);

	}

	/**
	 * Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 puts Sunday in column 0 and
	 * Saturday in column 6.
	 */
	private int getWeekDayFromDate(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDateFromString(year, month));
		int week_index = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (week_index < 0) {
			week_index = 0;
		}
		return week_index;
	}

	/**
	 * Builds the first day of the month as text, padding one-digit months with a zero (3 becomes
	 * "03"). A parse failure is swallowed and null is returned.
	 */
	private Date getDateFromString(int year, int month) {
		String dateString = year + "-"
				+ (month > 9 ? month : ("0" + month)) + "-01";
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = format.parse(dateString);
		} catch (ParseException e) {
		}
		return date;
	}

	/**
	 * 获得年
	 */
	private int getYear() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * 获得月
	 */
	private int getMonth() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added to get 1 to 12 as the rest of this view
		// expects.
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * 获得天
	 */
	private int getCurrentMonthDay() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DATE);
	}

	/**
	 * 获得周
	 */
	private int getWeekDay() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 得到某年某月的天数
	 *
	 * @param year
	 * @param month
	 */
	private int getMonthDays(int year, int month) {
		if (month > 12) {
			month = 1;
			year += 1;
		} else if (month < 1) {
			month = 12;
			year -= 1;
		}
		int[] arr = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		int days;
		// 判断 闰年
		if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
			arr[1] = 29; // 闰年2月29天
		}
		try {
			days = arr[month - 1];
		} catch (Exception e) {
			days = 0;
			e.getStackTrace();
		}
		return days;
	}

	/**
	 * 返回上个月倒数第 position 天（从 0 开始）
	 *
	 * @param position
	 */
	private DateModel getLastMonthDayDesc(DateModel model, int position) {
		DateModel tempModel = new DateModel();
		tempModel.year = model.year;
		tempModel.month = model.month - 1;
		if (tempModel.month <= 0) {
			tempModel.month = 12;
			tempModel.year -= 1;
		}

		int max = getMonthDays(tempModel.year, tempModel.month);
		tempModel.day = max - position;
		return tempModel;
	}

	/**
	 * x and y are the image center; half the width and height are subtracted to get the top-left
	 * corner drawBitmap expects.
	 */
	public void drawImage(Canvas canvas, int resId, float x, float y, float width,
			float height, Paint paint) {
		canvas.drawBitmap(
				decodeSampledBitmapFromResource(resId, (int) width, (int) height),
				x - width / 2, y - height / 2, paint);
	}

	/**
	 * Scales the whole resource to exactly the requested size on both axes, without keeping the
	 * aspect ratio: a 40x40 image asked for at 30x30 gets a scale of 0.75.
	 */
	private Bitmap decodeSampledBitmapFromResource(int resId, int reqWidth,
			int reqHeight) {

		Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
		int w = bm.getWidth();
		int h = bm.getHeight();

		Matrix matrix = new Matrix();
		float scaleW = ((float) reqWidth) / w;
		float scaleH = ((float) reqHeight) / h;
		matrix.postScale(scaleW, scaleH);
		bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		return bm;
	}

	Bitmap imagemedicine;
	Bitmap imageTemp;

	/**
	 * Caches one bitmap for each of the two icon ids at the size of the first request; later sizes
	 * get the cached bitmap back, and any other id returns null.
	 */
	public Bitmap getImage(int resId, int reqWidth, int reqHeight) {

		if (resId == R.drawable.icon_jiangwen) {
			if (imagemedicine == null) {
				imagemedicine = decodeSampledBitmapFromResource(resId,
						reqWidth, reqHeight);
			}
			return imagemedicine;
		} else if (resId == R.drawable.icon_celiang) {
			if (imageTemp == null) {
				imageTemp = decodeSampledBitmapFromResource(resId, reqWidth,
						reqHeight);
			}
			return imageTemp;
		}
		return null;
	}

	public void setDateClickListener(OnDateClickListener dateClickListener) {
		this.dateClickListener = dateClickListener;
	}
}
