/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of Web Mercator pixels: at zoom level z the world is 256 * 2^(z-1) pixels wide. It draws a plain background
 * (another colour in satellite mode) with the tile grid, then the overlays, then its child views, each placed at
 * its LayoutParams' point. Dragging pans, a pinch zooms, a double tap zooms in, and a tap goes to the overlays.
 */
public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;

	private int latitudeE6, longitudeE6, zoom = 1;
	private boolean satellite;
	private int pendingLatSpan = -1, pendingLonSpan;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint gridPaint = new Paint();
	private final int touchSlop;
	private final ScaleGestureDetector scaleDetector;
	private float downX, downY, lastX, lastY, scale;
	private boolean dragged, resync;
	private static final long NO_TAP = Long.MIN_VALUE / 2;
	private long lastTapTime = NO_TAP;

	private final Projection projection = new Projection() {
		public GeoPoint fromPixels(int x, int y) {
			return pixelToGeoPoint(x, y);
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(lonToX(in.getLongitudeE6()) - lonToX(longitudeE6) + getWidth() / 2.0);
			out.y = (int) Math.round(latToY(in.getLatitudeE6()) - latToY(latitudeE6) + getHeight() / 2.0);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		// This stub checks neither that the context is a MapActivity nor that an API key is given;
		// the add-on's MapView would not be built without a MapActivity.
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setClickable(true);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scale = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				setZoom(zoom + (int) Math.round(Math.log(scale) / Math.log(2)));
			}
		});
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(latitudeE6, longitudeE6);
	}

	public int getZoomLevel() {
		return zoom;
	}

	public Projection getProjection() {
		return projection;
	}

	void setCenter(GeoPoint point) {
		latitudeE6 = (int) Math.max(-MAX_LAT * 1E6, Math.min(MAX_LAT * 1E6, point.getLatitudeE6()));
		longitudeE6 = (int) (((point.getLongitudeE6() + 540000000L) % 360000000L + 360000000L) % 360000000L - 180000000L);
		changed();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		changed();
		return zoom;
	}

	/** Without a size yet, the spans are kept and applied once the view is laid out. */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpan = latSpanE6;
			pendingLonSpan = lonSpanE6;
			return;
		}
		double cos = Math.cos(Math.toRadians(latitudeE6 / 1E6));
		int z = MAX_ZOOM;
		while (z > 1 && (worldSize(z) * Math.abs(lonSpanE6) / 360E6 > getWidth()
				|| worldSize(z) * Math.abs(latSpanE6) / 360E6 / cos > getHeight()))
			z--;
		setZoom(z);
	}

	private void changed() {
		if (getChildCount() > 0)
			requestLayout();
		invalidate();
	}

	private static double worldSize(int zoomLevel) {
		return Math.scalb(256.0, zoomLevel - 1);
	}

	private double lonToX(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360 * worldSize(zoom);
	}

	private double latToY(int latE6) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1E6))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
	}

	private GeoPoint pixelToGeoPoint(double x, double y) {
		double ws = worldSize(zoom);
		double wx = lonToX(longitudeE6) + x - getWidth() / 2.0;
		double wy = latToY(latitudeE6) + y - getHeight() / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / ws))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / ws * 360 - 180) * 1E6));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingLatSpan >= 0 && w > 0 && h > 0) {
			zoomToSpan(pendingLatSpan, pendingLonSpan);
			pendingLatSpan = -1;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Children with MapView.LayoutParams sit at their point, moved by x/y and aligned; others at the top left. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x = p.x + lp.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
				y = p.y + lp.y - (vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0);
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(0x3C, 0x52, 0x3A) : Color.rgb(0xEE, 0xEA, 0xE0));
		gridPaint.setColor(satellite ? Color.rgb(0x55, 0x6B, 0x52) : Color.rgb(0xD8, 0xD3, 0xC6));
		double ox = lonToX(longitudeE6) - getWidth() / 2.0, oy = latToY(latitudeE6) - getHeight() / 2.0;
		for (float gx = (float) -(ox % 256); gx < getWidth(); gx += 256)
			canvas.drawLine(gx, 0, gx, getHeight(), gridPaint);
		for (float gy = (float) -(oy % 256); gy < getHeight(); gy += 256)
			canvas.drawLine(0, gy, getWidth(), gy, gridPaint);
		// Overlays get only the pass with shadow false here. The add-on called draw twice per
		// frame, first with shadow true and then false.
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragged = resync = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// While a second finger is down only the pinch acts; afterwards the first move re-anchors.
			if (event.getPointerCount() > 1 || Math.abs(x - downX) + Math.abs(y - downY) > touchSlop)
				dragged = true;
			if (dragged && !resync)
				setCenter(pixelToGeoPoint(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y));
			resync = event.getPointerCount() > 1;
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = pixelToGeoPoint(x, y);
				if (event.getEventTime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
					setCenter(p);
					setZoom(zoom + 1);
					lastTapTime = NO_TAP;
				} else {
					lastTapTime = event.getEventTime();
					for (int i = overlays.size() - 1; i >= 0; i--)
						if (overlays.get(i).onTap(p, this))
							break;
				}
			}
			break;
		}
		return true;
	}

	/** Places a child view at a geographical point, moved by x/y pixels, with the given alignment. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x, y, alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
