package com.selletix.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows slide left to show a delete button on their right.
 * <p>
 * Row layout: the row is wider than the list, its content as wide as the list (match_parent in a
 * horizontal LinearLayout) followed by the button, setRightBtnWidth wide, lying past the right
 * edge. A left swipe scrolls the row by up to that width; releasing past half of it leaves the row
 * open, otherwise it closes. One row is open at a time; touching another row closes it.
 */
public class SlideListView extends ListView {
	private int rightBtnWidth;
	private int touchSlop;
	/**
	 * Coordinates are relative to the list.
	 */
	private float downX, downY;
	/** 当前按下的行 */
	private View touchedItem;
	/** 当前打开的行 */
	private View openItem;
	private int startScrollX;
	private boolean sliding;
	/** 本次手势只用来关闭已打开的行 */
	private boolean closing;

	public SlideListView(Context context) {
		super(context);
		init(context);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Movement under touchSlop counts as a tap, not a slide.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 右侧按钮的宽度（像素） */
	public void setRightBtnWidth(int rightBtnWidth) {
		this.rightBtnWidth = rightBtnWidth;
	}

	/** 数据删除一行后调用：收起打开的行，它的 View 将显示别的数据 */
	public void deleteItem() {
		closeOpenItem();
	}

	private void closeOpenItem() {
		if (openItem != null) {
			// Closes at once without animation.
			openItem.scrollTo(0, 0);
			openItem = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			down(ev);
			// Taking the down here keeps the row from getting a click; this gesture only closes.
			if (closing) {
				return true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && startSlide(ev)) {
			// From here the gesture goes to onTouchEvent, and the row's children get
			// ACTION_CANCEL.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Reached only when onInterceptTouchEvent did not see this down.
				if (touchedItem == null && !closing) {
					down(ev);
				}
				if (closing) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (closing) {
					return true;
				}
				if (!sliding && startSlide(ev)) {
					// The list stops its own press/scroll handling of this gesture.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (sliding) {
					// Closed row, down at 300, finger at 220: x = 0 + 80. An open row
					// (startScrollX 120) dragged 50 px right gives 70. The result is clamped to
					// 0..rightBtnWidth.
					int x = startScrollX + (int) (downX - ev.getX());
					touchedItem.scrollTo(Math.max(0, Math.min(rightBtnWidth, x)), 0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean consumed = sliding || closing;
				if (sliding) {
					// With a width of 120, a scrollX of 61 stays open and 60 closes (120 / 2 =
					// 60).
					if (touchedItem.getScrollX() > rightBtnWidth / 2) {
						touchedItem.scrollTo(rightBtnWidth, 0);
						openItem = touchedItem;
					} else {
						touchedItem.scrollTo(0, 0);
						if (openItem == touchedItem) {
							openItem = null;
						}
					}
				}
				// Cleared on both UP and CANCEL, so the next down starts from nothing.
				sliding = false;
				closing = false;
				touchedItem = null;
				if (consumed) {
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		sliding = false;
		closing = false;
		// pointToPosition returns an adapter position, and subtracting the first visible position
		// gives the child index.
		int position = pointToPosition((int) downX, (int) downY);
		touchedItem = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		// Touching the open row itself does not close it; it can be dragged shut.
		if (openItem != null && openItem != touchedItem) {
			// A touch outside the open row only closes it.
			closeOpenItem();
			closing = true;
		}
		// Starts from the row's current scroll, so an open row drags from rightBtnWidth.
		startScrollX = touchedItem == null ? 0 : touchedItem.getScrollX();
	}

	/** 横向滑动超过 touchSlop 时开始拖动这一行 */
	private boolean startSlide(MotionEvent ev) {
		if (sliding) {
			return true;
		}
		// Sliding stays off until setRightBtnWidth gives a positive width.
		if (touchedItem == null || rightBtnWidth <= 0) {
			return false;
		}
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// When dx equals dy, neither direction wins yet.
		if (dy > touchSlop && dy > dx) {
			// A vertical scroll may recycle the open row's view, so close it.
			closeOpenItem();
			touchedItem = null;
			return false;
		}
		if (dx > touchSlop && dx > dy) {
			sliding = true;
			// This keeps a scrolling parent from taking the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return false;
	}
}
