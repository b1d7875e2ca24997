package com.torvirix.apprec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Endless upward scroll of a feed picture behind the splash. The picture is the view's background
 * from the layout, repeated down the view; a GameThread draws it on the surface while the surface
 * exists. Paused, the thread stops moving and drawing the feed.
 */
public class FeedScrollView extends SurfaceView implements SurfaceHolder.Callback {

	private static final long FRAME_TIME_MS = 33;
	private static final int SCROLL_SPEED_PX_PER_SEC = 40;

	private Drawable mDrawableFeed;
	private GameThread mThread;

	/**
	 * Draws the frames of the feed until it is stopped.
	 */
	public class GameThread extends Thread {
		private final SurfaceHolder mSurfaceHolder;
		private boolean mbRunning = true;
		private boolean mbPaused = false;
		private float mfScrollOffset = 0;
		private long mnLastFrameTime;

		public GameThread(SurfaceHolder surfaceHolder) {
			super("FeedScrollView");
			mSurfaceHolder = surfaceHolder;
		}

		@Override
		public void run() {
			mnLastFrameTime = System.currentTimeMillis();
			while (isRunning()) {
				synchronized (this) {
					while (mbPaused && mbRunning) {
						try {
							wait();
						} catch (InterruptedException e) {
							// Re-check the flags
						}
					}
				}

				Canvas canvas = null;
				try {
					canvas = mSurfaceHolder.lockCanvas();
					if (canvas != null) {
						long nNow = System.currentTimeMillis();
						mfScrollOffset += SCROLL_SPEED_PX_PER_SEC * (nNow - mnLastFrameTime) / 1000f;
						mnLastFrameTime = nNow;
						doDraw(canvas);
					}
				} finally {
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

				try {
					sleep(FRAME_TIME_MS);
				} catch (InterruptedException e) {
					// Re-check the flags
				}
			}
		}

		private void doDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			if (mDrawableFeed == null) {
				return;
			}

			int nWidth = canvas.getWidth();
			int nHeight = canvas.getHeight();
			int nIntrinsicWidth = mDrawableFeed.getIntrinsicWidth();
			int nIntrinsicHeight = mDrawableFeed.getIntrinsicHeight();
			// The picture is scaled to the view's width; one without a size fills the view.
			int nTileHeight = (nIntrinsicWidth > 0 && nIntrinsicHeight > 0)
					? nWidth * nIntrinsicHeight / nIntrinsicWidth : nHeight;
			if (nTileHeight <= 0) {
				return;
			}

			mfScrollOffset %= nTileHeight;
			for (int y = -(int) mfScrollOffset; y < nHeight; y += nTileHeight) {
				mDrawableFeed.setBounds(0, y, nWidth, y + nTileHeight);
				mDrawableFeed.draw(canvas);
			}
		}

		public synchronized void pause() {
			mbPaused = true;
		}

		private synchronized boolean isRunning() {
			return mbRunning;
		}

		private synchronized void stopRunning() {
			mbRunning = false;
			notifyAll();
		}
	}

	public FeedScrollView(Context context) {
		super(context);
		init();
	}

	public FeedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FeedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The background is drawn on the surface by the thread rather than over it by the view.
		mDrawableFeed = getBackground();
		setBackgroundDrawable(null);
		getHolder().addCallback(this);
	}

	/**
	 * @return The thread drawing the feed, null while the surface does not exist.
	 */
	public GameThread getThread() {
		return mThread;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mThread = new GameThread(holder);
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface must not be drawn on once this returns, so wait for the thread to end.
		GameThread thread = mThread;
		mThread = null;
		if (thread != null) {
			thread.stopRunning();
			thread.interrupt();
			boolean bRetry = true;
			while (bRetry) {
				try {
					thread.join();
					bRetry = false;
				} catch (InterruptedException e) {
					// Try again
				}
			}
		}
	}
}
