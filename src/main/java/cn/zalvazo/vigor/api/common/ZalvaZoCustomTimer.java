package cn.zalvazo.vigor.api.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown in seconds that starts when it is built. It ticks on the given looper (the main
 * looper when null), calls onTick every second and onTimeout once when no time is left.
 */
public class ZalvaZoCustomTimer {
	private final String mName;
	private final int mTimeout;
	private final ZalvaZoCustomTimerCallback mCallback;
	private final Handler mHandler;
	private int mLeftTime;
	private boolean mStopped = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			int left;
			synchronized (ZalvaZoCustomTimer.this) {
				if (mStopped) {
					return;
				}
				// Decremented under the lock so resetTimeTick and stop cannot interleave with a
				// tick.
				left = --mLeftTime;
				if (left > 0) {
					mHandler.postDelayed(this, 1000);
				} else {
					mStopped = true;
				}
			}
			// Callbacks run outside the lock, so they may call stop or resetTimeTick. Timeout 3
			// gives onTick 2, onTick 1, then onTimeout.
			if (left > 0) {
				mCallback.onTick(mName, left);
			} else {
				mCallback.onTimeout(mName);
			}
		}
	};

	public ZalvaZoCustomTimer(String name, Looper looper, int timeout, ZalvaZoCustomTimerCallback callback) {
		mName = name;
		mTimeout = timeout;
		mLeftTime = timeout;
		mCallback = callback;
		mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		mHandler.postDelayed(mTick, 1000);
	}

	/** Starts the countdown again from the full time. */
	public synchronized void resetTimeTick() {
		// Takes effect at the next tick; does nothing once stopped or timed out.
		mLeftTime = mTimeout;
	}

	public synchronized void stop() {
		mStopped = true;
		mHandler.removeCallbacks(mTick);
	}
}
