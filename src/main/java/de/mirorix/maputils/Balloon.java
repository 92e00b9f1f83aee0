/*
 * A rounded white box with a bold title and a grey snippet, created lazily by the two itemized
 * overlays and reused for every tap. The overlays call show with the tapped item's index among the
 * items that exist; show maps it back to an index in positions by skipping missingIndexes, so
 * onClick can find the element and build a DetailsTabActivity intent. When details are off, or no
 * element matched, a tap only removes the balloon from its parent.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.AppProperties;
import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The balloon both maps show above a tapped icon, with title and snippet. If detailsOnTap is
 * set, a tap on it opens the details of its element (as a click in the list does), otherwise
 * it closes.
 */
public class Balloon extends LinearLayout implements View.OnClickListener {

	private final TextView title, snippet;

	/**
	 * The overlay's list, shared by reference; show turns item indexes into indexes of this list.
	 */
	private final ArrayList<TourOrPoi> positions;

	private final boolean detailsOnTap;

	/**
	 * The position index of the element shown
	 */
	private int index = -1;

	@SuppressWarnings("deprecation")
	public Balloon(Context context, ArrayList<TourOrPoi> positions, boolean detailsOnTap) {
		super(context);
		this.positions = positions;
		this.detailsOnTap = detailsOnTap;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		// The stroke is always at least one pixel wider than the density factor.
		background.setStroke((int) density + 1, Color.GRAY);
		background.setCornerRadius(6 * density);
		setBackgroundDrawable(background);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		addView(title);
		addView(snippet);
		setOnClickListener(this);
	}

	/**
	 * Shows the k-th item; items exist only for the positions not in missingIndexes
	 */
	public void show(int k, Vector<Integer> missingIndexes, String itemTitle, String itemSnippet) {
		index = -1;
		// The && runs k-- only for positions that have an item. Example: missingIndexes {1, 3} and
		// k 1: p0 counts down to 0, p1 is skipped, p2 hits 0 and gives index 2. If k exceeds the
		// item count, index stays -1.
		for (int p = 0; p < positions.size() && index < 0; p++) {
			if ((missingIndexes == null || !missingIndexes.contains(p)) && k-- == 0) {
				index = p;
			}
		}
		title.setText(itemTitle);
		snippet.setText(itemSnippet);
	}

	@Override
	public void onClick(View v) {

		// Without details, or with no element found, the balloon takes itself off the map view it
		// was added to.
		if (!detailsOnTap || index < 0) {
			((ViewGroup) getParent()).removeView(this);
			return;
		}

		TourOrPoi element = positions.get(index);

		Intent intent = new Intent(getContext(), DetailsTabActivity.class);
		intent.putExtra("headerText", element.getTitle());
		// "touren" is true only for the type "tour".
		intent.putExtra("touren", element.getType().equals("tour"));
		intent.putExtra("objectId", element.getId());
		// Only an Activity context has a launching intent, so only then do CASE and topicUrl come
		// from the map's intent; CASE falls back to DETAILLIST_CASE_CATEGORY.
		if (getContext() instanceof Activity) {
			Intent mapIntent = ((Activity) getContext()).getIntent();
			intent.putExtra("CASE", mapIntent.getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY));
			intent.putExtra("topicUrl", mapIntent.getStringExtra("topicUrl"));
		}
		getContext().startActivity(intent);
	}
}
