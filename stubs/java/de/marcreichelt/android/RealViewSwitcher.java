/*
 * A small replacement, written for this project, of the RealViewSwitcher swipe view group (not
 * served by any package registry). Children lie side by side at the full width of the switcher;
 * a swipe or fling moves one screen and snaps.
 */
package de.marcreichelt.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class RealViewSwitcher extends ViewGroup {

	public static interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/** fling speed in px/s above which the next screen is taken */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private float lastMotionX;
	private boolean dragging;
	/** read from background threads, so kept volatile and free of view access */
	private volatile int currentScreen;
	private OnScreenSwitchListener onScreenSwitchListener;

	public RealViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children take the switcher's own measured size in any measure mode. The library's
		// RealViewSwitcher instead throws IllegalStateException when the width mode is not
		// EXACTLY.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (!dragging && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		default:
			dragging = false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastMotionX = x;
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int newX = (int) (getScrollX() + lastMotionX - x);
			scrollTo(Math.max(0, Math.min(maxX, newX)), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			int target = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			if (velocity > SNAP_VELOCITY) {
				target = Math.min(target, currentScreen - 1);
			} else if (velocity < -SNAP_VELOCITY) {
				target = Math.max(target, currentScreen + 1);
			}
			snapToScreen(target);
			break;
		}
		return true;
	}

	/** scrolls smoothly to a screen and reports a change of the shown screen */
	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(getChildCount() - 1, screen));
		int dx = screen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2));
		invalidate();
		switchTo(screen);
	}

	private void switchTo(int screen) {
		if (screen != currentScreen) {
			currentScreen = screen;
			if (onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(screen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/** jumps to a screen without animation */
	public void setCurrentScreen(int screen) {
		scroller.forceFinished(true);
		switchTo(Math.max(0, Math.min(getChildCount() - 1, screen)));
		scrollTo(currentScreen * getWidth(), 0);
		requestLayout();
		invalidate();
	}
}
