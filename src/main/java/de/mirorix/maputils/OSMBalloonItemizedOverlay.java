package de.mirorix.maputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The map icons of tours or pois on the osmdroid map. A tap on an icon shows a balloon
 * with title and snippet above it; if detailsOnTap is set, a tap on the balloon opens the
 * details of the element. The overlay is built and filled off the UI thread, so the
 * balloon view is created only on the first tap.
 */
public class OSMBalloonItemizedOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>, View.OnClickListener {

	private final ItemizedIconOverlay<OverlayItem> iconsOverlay;

	private final Context context;

	private final MyOSMMapView mapView;

	private final ArrayList<TourOrPoi> positions;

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

	public OSMBalloonItemizedOverlay(Drawable defaultMarker, Context context, MyOSMMapView mapView,
			ArrayList<TourOrPoi> positions, boolean detailsOnTap) {
		this.context = context;
		this.mapView = mapView;
		// a copy: the list tabs sort the list in place, the items keep their order
		this.positions = new ArrayList<TourOrPoi>(positions);
		this.detailsOnTap = detailsOnTap;
		iconsOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), defaultMarker, this,
				new DefaultResourceProxyImpl(context));
	}

	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	public void addItem(OverlayItem item) {
		iconsOverlay.addItem(item);
	}

	public void setMissingIndexes(Vector<Integer> missingIndexes) {
		this.missingIndexes = missingIndexes;
	}

	public ItemizedIconOverlay<OverlayItem> getIconsOverlay() {
		return iconsOverlay;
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

	@SuppressWarnings("deprecation")
	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item) {

		if (balloon == null) {
			float density = context.getResources().getDisplayMetrics().density;
			int pad = (int) (8 * density);
			balloon = new LinearLayout(context);
			balloon.setOrientation(LinearLayout.VERTICAL);
			balloon.setPadding(pad, pad, pad, pad);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			background.setStroke((int) density + 1, Color.GRAY);
			background.setCornerRadius(6 * density);
			balloon.setBackgroundDrawable(background);
			balloonTitle = new TextView(context);
			balloonTitle.setTextColor(Color.BLACK);
			balloonTitle.setTypeface(Typeface.DEFAULT_BOLD);
			balloonSnippet = new TextView(context);
			balloonSnippet.setTextColor(Color.DKGRAY);
			balloon.addView(balloonTitle);
			balloon.addView(balloonSnippet);
			balloon.setOnClickListener(this);
		}

		balloonIndex = mapIndex(index);
		balloonTitle.setText(item.getTitle());
		balloonSnippet.setText(item.getSnippet());

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, -bottomOffset);
		if (balloon.getParent() == null) {
			mapView.addView(balloon, params);
		} else {
			balloon.setLayoutParams(params);
		}
		mapView.getController().animateTo(item.getPoint());
		return true;
	}

	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		return false;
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

		Intent intent = new Intent(context, DetailsTabActivity.class);
		intent.putExtra("headerText", element.getTitle());
		intent.putExtra("touren", element.getType().equals("tour"));
		intent.putExtra("objectId", element.getId());
		if (context instanceof Activity) {
			Intent mapIntent = ((Activity) context).getIntent();
			intent.putExtra("CASE", mapIntent.getIntExtra("CASE", 1));
			intent.putExtra("topicUrl", mapIntent.getStringExtra("topicUrl"));
		}
		context.startActivity(intent);
	}
}
