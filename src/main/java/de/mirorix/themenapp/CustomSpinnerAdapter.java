package de.mirorix.themenapp;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows regions from a list and draws the disabled regions in light grey, also in a filtered list.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<Region> implements SpinnerAdapter {

	private List<Region> objects;
	private ArrayList<Integer> blankedOutPositions;
	// written by RegionFilterActivity's background task while the spinners draw and refresh
	private List<Region> disabledItems;

	public CustomSpinnerAdapter(Context context, int textViewResourceId, List<Region> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.disabledItems = new CopyOnWriteArrayList<Region>();
		this.blankedOutPositions = new ArrayList<Integer>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tmp = (TextView) super.getView(position, convertView, parent);
		if (this.disabledItems.contains(getItem(position))) {
			tmp.setClickable(true);
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setClickable(false);
			tmp.setTextColor(Color.BLACK);
		}

		return tmp;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tmp = (TextView) super.getDropDownView(position, convertView, parent);
		if (this.disabledItems.contains(getItem(position))) {
			tmp.setClickable(true);
			tmp.setTextColor(Color.LTGRAY);
		} else {
			tmp.setClickable(false);
			tmp.setTextColor(Color.BLACK);
		}

		return tmp;
	}

	/**
	 * Rows are greyed when next drawn; getFirstUsefullPosition sees it only after the next
	 * notifyDataSetChanged, which turns regions into positions.
	 */
	public void disableItem(Region region) {
		this.disabledItems.add(region);
	}

	@Override
	public void notifyDataSetChanged() {
		this.blankedOutPositions.clear();
		for (Region region : this.disabledItems) {
			// Regions not in the list are ignored. indexOf marks only the first matching position.
			if (this.objects.contains(region)) {
				this.blankedOutPositions.add(this.objects.indexOf(region));
			}
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the first position that is not blanked out, or 0 when the list is empty or every
	 * position is blanked out.
	 */
	public int getFirstUsefullPosition() {

		for (int i = 0; i < this.objects.size(); i++) {
			if (!this.blankedOutPositions.contains(i)) {
				return i;
			}

		}
		return 0;
	}

}
