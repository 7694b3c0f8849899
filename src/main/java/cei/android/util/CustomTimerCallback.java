package cei.android.util;

/**
 * Receives the ticks and the end of a CustomTimer.
 */
public interface CustomTimerCallback {
	void onTimeout();

	void onTick(int tick);
}
