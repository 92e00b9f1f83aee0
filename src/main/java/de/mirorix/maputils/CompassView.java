/*
 * Draws a translucent white disc with a dark ring, a two-coloured needle and an N mark, and turns
 * needle and N together by the azimuth last handed in.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A simple compass: a ring with a needle whose red half points to the north.
 * The activities hand over the values of the orientation sensor
 * (values[0] = azimuth in degrees, 0 = north), the needle is turned by -azimuth.
 */
public class CompassView extends View {

	/**
	 * Null until the first sensor values arrive; the needle then points straight up.
	 */
	private float[] values;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path needle = new Path();

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param values the values of a TYPE_ORIENTATION sensor event
	 */
	public void setSensorValues(float[] values) {
		// Only stores the values; the new angle shows at the next redraw.
		this.values = values;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// 90% of the smaller half-size; zero before layout, which ends the draw early.
		float r = Math.min(cx, cy) * 0.9f;
		if (r <= 0) {
			return;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xB0FFFFFF);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 20);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, paint);

		// save and restore keep the rotation from affecting later drawing on the canvas.
		canvas.save();
		if (values != null) {
			// E.g. azimuth 90 (device facing east) rotates by -90, so the red half points to the
			// screen's left, where north is.
			canvas.rotate(-values[0], cx, cy);
		}

		// north half (red) and south half (grey) of the needle
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 2; i++) {
			// Pass 0 puts the tip 0.62 r above the centre (north, red), pass 1 the same distance
			// below.
			float tip = cy + (i == 0 ? -r : r) * 0.62f;
			needle.reset();
			needle.moveTo(cx, tip);
			needle.lineTo(cx - r / 6, cy);
			needle.lineTo(cx + r / 6, cy);
			needle.close();
			paint.setColor(i == 0 ? Color.RED : Color.GRAY);
			canvas.drawPath(needle, paint);
		}

		paint.setColor(Color.BLACK);
		paint.setTextSize(r / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		// Sits just beyond the red tip, so it turns with it.
		canvas.drawText("N", cx, cy - r * 0.67f, paint);
		canvas.restore();
	}
}
