package de.mirorix.maputils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The map icons of tours or pois on the Google map. A tap on an icon shows a balloon with
 * title and snippet above it; if detailsOnTap is set, a tap on the balloon opens the details
 * of the element. The overlay is built and filled off the UI thread, so the balloon view is
 * created only on the first tap.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> implements View.OnClickListener {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	private final MyMapView mapView;

	private final ArrayList<TourOrPoi> positions;

	private final Activity activity;

	private final boolean detailsOnTap;

	/**
	 * Indexes of the positions without coordinates (they have no item), kept by reference
	 * because it may be filled after this overlay was created
	 */
	private Vector<Integer> missingIndexes;

	private int bottomOffset;

	private LinearLayout balloon;

	private TextView balloonTitle, balloonSnippet;

	/**
	 * The position index of the element shown in the balloon
	 */
	private int balloonIndex = -1;

	public MyItemizedOverlay(Drawable defaultMarker, MyMapView mapView, ArrayList<TourOrPoi> positions,
			Activity activity, boolean detailsOnTap) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		// a copy: the list tabs sort the list in place, the items keep their order
		this.positions = new ArrayList<TourOrPoi>(positions);
		this.activity = activity;
		this.detailsOnTap = detailsOnTap;
	}

	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	/**
	 * Gives the item its own marker (before it is added); null keeps the default marker
	 */
	public void changeItemMarker(OverlayItem item, Drawable marker) {
		if (marker != null) {
			item.setMarker(boundCenterBottom(marker));
		}
	}

	/**
	 * Only collects the item; populateItems makes it visible on the UI thread
	 */
	public void addOverlay(OverlayItem item) {
		items.add(item);
	}

	public void setMissingIndexes(Vector<Integer> missingIndexes) {
		this.missingIndexes = missingIndexes;
	}

	public void populateItems() {
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	public void hideBalloon() {
		if (balloon != null && balloon.getParent() != null) {
			mapView.removeView(balloon);
		}
	}

	/**
	 * @return the index in positions of the k-th item (positions in missingIndexes have no item)
	 */
	private int mapIndex(int k) {
		for (int p = 0; p < positions.size(); p++) {
			if ((missingIndexes == null || !missingIndexes.contains(p)) && k-- == 0) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * A tap beside the icons closes the balloon
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean hit = super.onTap(p, mapView);
		if (!hit) {
			hideBalloon();
		}
		return hit;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected boolean onTap(int index) {

		if (balloon == null) {
			float density = activity.getResources().getDisplayMetrics().density;
			int pad = (int) (8 * density);
			balloon = new LinearLayout(activity);
			balloon.setOrientation(LinearLayout.VERTICAL);
			balloon.setPadding(pad, pad, pad, pad);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			background.setStroke((int) density + 1, Color.GRAY);
			background.setCornerRadius(6 * density);
			balloon.setBackgroundDrawable(background);
			balloonTitle = new TextView(activity);
			balloonTitle.setTextColor(Color.BLACK);
			balloonTitle.setTypeface(Typeface.DEFAULT_BOLD);
			balloonSnippet = new TextView(activity);
			balloonSnippet.setTextColor(Color.DKGRAY);
			balloon.addView(balloonTitle);
			balloon.addView(balloonSnippet);
			balloon.setOnClickListener(this);
		}

		OverlayItem item = getItem(index);
		balloonIndex = mapIndex(index);
		balloonTitle.setText(item.getTitle());
		balloonSnippet.setText(item.getSnippet());

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -bottomOffset, MapView.LayoutParams.BOTTOM_CENTER);
		if (balloon.getParent() == null) {
			mapView.addView(balloon, params);
		} else {
			balloon.setLayoutParams(params);
		}
		mapView.getController().animateTo(item.getPoint());
		return true;
	}

	/**
	 * A tap on the balloon: opens the details of its element (as a click in the list does)
	 * or, without details, closes the balloon
	 */
	@Override
	public void onClick(View v) {

		if (!detailsOnTap || balloonIndex < 0 || balloonIndex >= positions.size()) {
			hideBalloon();
			return;
		}

		TourOrPoi element = positions.get(balloonIndex);

		Intent mapIntent = activity.getIntent();
		Intent intent = new Intent(activity, DetailsTabActivity.class);
		intent.putExtra("headerText", element.getTitle());
		intent.putExtra("touren", element.getType().equals("tour"));
		intent.putExtra("objectId", element.getId());
		intent.putExtra("CASE", mapIntent.getIntExtra("CASE", 1));
		intent.putExtra("topicUrl", mapIntent.getStringExtra("topicUrl"));
		activity.startActivity(intent);
	}
}
