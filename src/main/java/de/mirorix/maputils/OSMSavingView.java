/*
 * Lets the user drag a rectangle over the map and dims everything outside it. Touch events fill
 * drag, and each change invalidates the view. onDraw and outside callers read the result through
 * getSavingRectPixels, which normalizes and clamps it. clearView resets the rectangle for the next
 * choice.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the osmdroid map while a map portion is chosen for saving offline:
 * the user drags a rectangle, the area outside of it is dimmed.
 */
public class OSMSavingView extends View {

	/**
	 * Start and end point of the dragged rectangle, null if none is drawn
	 */
	private float[] drag;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OSMSavingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Forgets the rectangle
	 */
	public void clearView() {
		drag = null;
		invalidate();
	}

	/**
	 * @return the rectangle as {left, top, right, bottom} in pixels of this view (which lies
	 * exactly over the map view), or null if no rectangle with an area was drawn
	 */
	public int[] getSavingRectPixels() {
		if (drag == null) {
			return null;
		}
		// Min and max make the drag direction irrelevant, and clamping keeps the rectangle inside
		// the view: dragging from (300, 500) to (-20, 100) on a 400 by 800 view gives left 0, top
		// 100, right 300, bottom 500.
		int left = clamp(Math.min(drag[0], drag[2]), getWidth());
		int right = clamp(Math.max(drag[0], drag[2]), getWidth());
		int top = clamp(Math.min(drag[1], drag[3]), getHeight());
		int bottom = clamp(Math.max(drag[1], drag[3]), getHeight());
		// A plain tap leaves start and end equal, so no area is reported.
		if (left == right || top == bottom) {
			return null;
		}
		return new int[] { left, top, right, bottom };
	}

	private static int clamp(float value, int max) {
		// Values below 0 become 0 and values above max become max; the cast then drops the
		// fraction.
		return (int) Math.max(0, Math.min(value, max));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new press starts a new rectangle of zero size at the touch point.
			drag = new float[] { event.getX(), event.getY(), event.getX(), event.getY() };
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Guards against a move or up that arrives without a preceding down.
			if (drag != null) {
				drag[2] = event.getX();
				drag[3] = event.getY();
			}
			break;
		}
		invalidate();
		// Returning true claims the gesture, so the view keeps receiving the moves and the up that
		// follow the down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] rect = getSavingRectPixels();
		if (rect == null) {
			return;
		}
		int w = getWidth(), h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x80000000);
		// Four bands dim the outside: full-width strips above and below, then left and right
		// strips between them, so no area is painted twice.
		canvas.drawRect(0, 0, w, rect[1], paint);
		canvas.drawRect(0, rect[3], w, h, paint);
		canvas.drawRect(0, rect[1], rect[0], rect[3], paint);
		canvas.drawRect(rect[2], rect[1], w, rect[3], paint);
		paint.setStyle(Paint.Style.STROKE);
		// 3 dp converted to pixels for the red outline.
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.RED);
		canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
	}
}
