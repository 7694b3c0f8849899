package cei.android.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Counts whole seconds on the main looper: onTick(elapsed) each second, then onTimeout() once
 * when the given number of seconds has passed. A non-null progress bar shows the progress.
 */
public class CustomTimer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ProgressBar mProgressBar;
	private final int mTimeout;
	private final CustomTimerCallback mCallback;
	private int mElapsed = 0;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mElapsed++;
			if (mProgressBar != null)
				mProgressBar.setProgress(mElapsed);
			mCallback.onTick(mElapsed);
			if (mElapsed < mTimeout) {
				mHandler.postDelayed(this, 1000);
			} else {
				mCallback.onTimeout();
			}
		}
	};

	public CustomTimer(ProgressBar progressBar, int timeout, CustomTimerCallback callback) {
		mProgressBar = progressBar;
		mTimeout = timeout;
		mCallback = callback;
		if (mProgressBar != null) {
			mProgressBar.setMax(timeout);
			mProgressBar.setProgress(0);
		}
		mHandler.postDelayed(mTick, 1000);
	}

	public void stop() {
		mHandler.removeCallbacks(mTick);
	}
}
