package cn.zalvazo.vigor.api.common;

/**
 * A lock any thread may release, released at most once over: unlocking a free lock leaves it free.
 */
public class ZalvaZoLock {
	private boolean mLocked = false;

	public synchronized void lock() throws InterruptedException {
		while (mLocked) {
			// A loop, since wait can wake spuriously or another waiter may take the lock first.
			wait();
		}
		mLocked = true;
	}

	public synchronized void unlock() {
		mLocked = false;
		notifyAll();
	}
}
