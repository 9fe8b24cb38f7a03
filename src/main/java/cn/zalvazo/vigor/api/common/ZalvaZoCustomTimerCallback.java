package cn.zalvazo.vigor.api.common;

/**
 * Both methods are called on the looper the timer was built with.
 */
public abstract class ZalvaZoCustomTimerCallback {

	/** The time ran out; name is the timer's name. */
	protected abstract void onTimeout(String name);

	/** Called every second with the seconds left. */
	protected abstract void onTick(String name, int leftTime);
}
