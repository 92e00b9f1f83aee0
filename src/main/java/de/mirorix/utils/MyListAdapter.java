/*
 * Feeds the tour and POI list. getView binds each row to a TourOrPoi and shows the delete area or
 * the saving checkbox according to the mode, while LvPreviewLoader fills in the thumbnails from a
 * worker thread. The sort methods reorder the shown list in place and rebuild the fast scroll
 * sections, whose labels depend on the sort mode. Checkbox changes are written straight into the
 * elements, and setElements swaps between the full list and search results that hold the same
 * instances.
 */
package de.mirorix.utils;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.GoogleMaps;
import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.objects.TourOrPoi;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rows of the tour/POI lists (layout list_row: child 0 delete area, child 1 saving checkbox, then
 * thumbnail and texts). The list is kept by reference and sorted in place, so the activity's
 * own list indexes stay valid. The fast scroll sections follow the last sort.
 */
public class MyListAdapter extends BaseAdapter implements SectionIndexer,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * sortMode picks how sectionLabel labels a row; sorting by title is the default.
	 */
	private static final int SORT_TITLE = 0;
	private static final int SORT_DISTANCE = 1;
	private static final int SORT_TIME = 2;

	private final DetailListTabActivity activity;
	private final LayoutInflater inflater;
	/** the full list; search results hold the same instances */
	private final ArrayList<TourOrPoi> allElements;
	private ArrayList<TourOrPoi> elements;
	private final LvPreviewLoader lvPreviewLoader;
	/**
	 * getLocation reuses this one Location for every row, so a returned Location is valid only
	 * until the next call.
	 */
	private final Location tmpLocation = new Location("row");

	private boolean deleteModeEnabled = false;
	private boolean savingModeEnabled = false;
	private int sortMode = SORT_TITLE;
	/**
	 * The three index arrays are always replaced as a whole and never changed in place, so a
	 * reader that copies a reference sees one consistent set.
	 */
	private String[] sections = new String[0];
	private int[] sectionStarts = new int[0];
	private int[] positionSections = new int[0];

	public MyListAdapter(DetailListTabActivity activity, ArrayList<TourOrPoi> elements) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.allElements = elements;
		this.elements = elements;
		this.lvPreviewLoader = new LvPreviewLoader(OAApi.instance(activity));
	}

	public LvPreviewLoader getLvPreviewLoader() {
		return lvPreviewLoader;
	}

	/** swaps the shown list (search results / full list), no copy */
	public void setElements(ArrayList<TourOrPoi> elements) {
		this.elements = elements;
	}

	public void setDeleteModeEnabled(boolean enabled) {
		deleteModeEnabled = enabled;
	}

	/** switching it off also clears every row's mark for saving */
	public void setSavingModeEnabled(boolean enabled) {
		savingModeEnabled = enabled;
		// Marks are cleared on the full list, not just the shown one, so elements hidden by a
		// search keep no stale mark.
		if (!enabled)
			for (TourOrPoi element : allElements)
				element.setCheckedInListView(false);
	}

	public void sortByTitle() {
		sort(new TourOrPoiAlphabetComparator(), SORT_TITLE);
	}

	public void sortByDistance() {
		sort(new TourOrPoiDistanceComparator(), SORT_DISTANCE);
	}

	/** by duration, objects without one last */
	public void sortByTime() {
		sort(new Comparator<TourOrPoi>() {
			@Override
			public int compare(TourOrPoi t1, TourOrPoi t2) {
				// A time of 0 or less counts as missing and sorts after every real time.
				int a = t1.getTime() > 0 ? t1.getTime() : Integer.MAX_VALUE;
				int b = t2.getTime() > 0 ? t2.getTime() : Integer.MAX_VALUE;
				// An explicit comparison is used because subtracting around Integer.MAX_VALUE
				// would overflow.
				return a < b ? -1 : (a == b ? 0 : 1);
			}
		}, SORT_TIME);
	}

	private void sort(Comparator<TourOrPoi> comparator, int mode) {
		// Sorts the list currently shown; while search results are shown, the full list keeps its
		// order.
		Collections.sort(elements, comparator);
		sortMode = mode;
		// Sections are built after sortMode changes, because sectionLabel reads it.
		initializeSectionIndexer();
		notifyDataSetChanged();
	}

	/**
	 * builds the sections for the current order: first letters, whole kilometres or hours
	 */
	public void initializeSectionIndexer() {
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> starts = new ArrayList<Integer>();
		int[] posSections = new int[elements.size()];
		for (int i = 0; i < posSections.length; i++) {
			String label = sectionLabel(elements.get(i));
			// Only neighbouring equal labels merge, so the sections rely on the list being sorted
			// by the same key. Titles Alpe, Älpele and Berg give sections A and B, starts 0 and 2,
			// and row sections 0, 0 and 1.
			if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) {
				labels.add(label);
				starts.add(i);
			}
			// Each position maps to the section that is open at that point.
			posSections[i] = labels.size() - 1;
		}
		int[] sectionStartArray = new int[starts.size()];
		for (int i = 0; i < sectionStartArray.length; i++)
			sectionStartArray[i] = starts.get(i);
		sectionStarts = sectionStartArray;
		positionSections = posSections;
		sections = labels.toArray(new String[labels.size()]);
	}

	/** called from a worker thread: only drops the sections */
	public void resetSectionIndexer() {
		sections = new String[0];
		sectionStarts = new int[0];
		positionSections = new int[0];
	}

	private String sectionLabel(TourOrPoi element) {
		if (sortMode == SORT_DISTANCE) {
			Location loc = getLocation(element);
			if (loc == null || LocationManagement.CURRENT_LOCATION == null)
				return "-";
			// Whole kilometres rounded down: 12,345 m give "12 km". Without a current location or
			// without coordinates, the label is "-".
			return (int) (LocationManagement.CURRENT_LOCATION.distanceTo(loc) / 1000) + " km";
		}
		// Full hours rounded down: 150 minutes give "2 h"; no time gives "-".
		if (sortMode == SORT_TIME)
			return element.getTime() > 0 ? (element.getTime() / 60) + " h" : "-";
		String title = element.getTitle();
		if (title == null || title.length() == 0)
			return "#";
		// NFD splits an accented letter into its base letter and a mark, so Ä yields A and shares
		// the A section; digits and symbols go to "#".
		String first = Normalizer.normalize(title.substring(0, 1), Normalizer.Form.NFD).substring(0, 1);
		return Character.isLetter(first.charAt(0)) ? first.toUpperCase(Locale.GERMAN) : "#";
	}

	/** the element's position in the shared holder, null without coordinates */
	private Location getLocation(TourOrPoi element) {
		// 0 in either coordinate counts as no position.
		if (element.getLatitude() == 0 || element.getLongitude() == 0)
			return null;
		tmpLocation.setLatitude(element.getLatitude());
		tmpLocation.setLongitude(element.getLongitude());
		return tmpLocation;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		int[] starts = sectionStarts;
		// The reference is read once, so a concurrent reset cannot swap the array between the
		// check and the access; an out-of-range section is clamped.
		if (starts.length == 0)
			return 0;
		return starts[Math.max(0, Math.min(section, starts.length - 1))];
	}

	@Override
	public int getSectionForPosition(int position) {
		int[] posSections = positionSections;
		if (posSections.length == 0)
			return 0;
		// Positions are clamped the same way, so a stale position still maps to a valid section.
		return posSections[Math.max(0, Math.min(position, posSections.length - 1))];
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public TourOrPoi getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come from list_row, and every findViewById below relies on its IDs.
		View row = convertView != null ? convertView : inflater.inflate(R.layout.list_row, parent, false);
		TourOrPoi element = elements.get(position);

		View deleteLayout = row.findViewById(R.id.listRowDeleteLayout);
		ImageButton deleteButton = (ImageButton) row.findViewById(R.id.listRowDelete);
		// The activity's click handler gets the element's ID from the tag, so it does not depend
		// on the row's position.
		deleteButton.setTag(element.getId());
		deleteButton.setOnClickListener(activity);
		deleteLayout.setVisibility(deleteModeEnabled ? View.VISIBLE : View.GONE);

		CheckBox checkBox = (CheckBox) row.findViewById(R.id.listRowCheck);
		// The listener is detached during setChecked, so binding a recycled row does not call
		// onCheckedChanged and write a mark through getPositionForView while the row is being
		// rebound.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(element.isCheckedInListView());
		checkBox.setOnCheckedChangeListener(this);
		row.findViewById(R.id.listRowCheckLayout).setVisibility(savingModeEnabled ? View.VISIBLE : View.GONE);

		// Clears the recycled image at once and requests the thumbnail; a null image ID leaves the
		// image empty.
		lvPreviewLoader.displayImage(element.getImageid(), (ImageView) row.findViewById(R.id.listRowImage));
		((TextView) row.findViewById(R.id.listRowTitle)).setText(element.getTitle());
		((TextView) row.findViewById(R.id.listRowDistance)).setText("Entfernung: "
				+ GoogleMaps.getRoundedDistanceString(LocationManagement.CURRENT_LOCATION, getLocation(element)));

		TextView info = (TextView) row.findViewById(R.id.listRowInfo);
		if ("tour".equals(element.getType())) {
			// Difficulty below 2 shows as leicht, exactly 2 as mittel, and anything above as
			// schwer.
			String difficulty = element.getDifficulty() < 2 ? "leicht" : (element.getDifficulty() == 2 ? "mittel" : "schwer");
			// The German locale gives a decimal comma: 12,345 m, 150 minutes and difficulty 2 show
			// as "12,3 km  2:30 h  mittel".
			info.setText(String.format(Locale.GERMAN, "%.1f km  %d:%02d h  %s", element.getLength() / 1000,
					element.getTime() / 60, element.getTime() % 60, difficulty));
			info.setVisibility(View.VISIBLE);
		} else {
			info.setVisibility(View.GONE);
		}
		row.findViewById(R.id.listRowOffline).setVisibility(element.isSavedOffline() ? View.VISIBLE : View.GONE);
		return row;
	}

	/**
	 * Marks the row's element for saving. The activity tags the visible rows' checkboxes with their
	 * child index, which is stale once the list has scrolled, so the row is found by its view.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// getPositionForView returns a negative value for a view that is no longer in the list,
		// and the range check drops such events.
		int position = activity.getDetailList().getPositionForView(buttonView);
		if (position >= 0 && position < elements.size())
			elements.get(position).setCheckedInListView(isChecked);
	}

	/**
	 * Loads the row thumbnails (the 120 px "cached-<id>" images, else from the web, then cached) on
	 * a worker thread and keeps them in a small memory cache.
	 */
	public static class LvPreviewLoader implements Runnable {
		private final OAApi api;
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Access order plus removeEldestEntry make this an LRU cache of at most 60 bitmaps; the
		 * synchronized wrapper lets the UI thread and the loader share it.
		 */
		@SuppressWarnings("serial")
		private final Map<String, Bitmap> cache = Collections.synchronizedMap(
				new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
						return size() > 60;
					}
				});
		/** the image each view waits for; a rebound view replaces its entry */
		private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		/**
		 * Views waiting to be served, newest first. The list is guarded by its own monitor, on
		 * which the loader thread waits.
		 */
		private final LinkedList<ImageView> queue = new LinkedList<ImageView>();
		/**
		 * Created on first use by displayImage and never replaced.
		 */
		private Thread thread;
		private volatile boolean stopped = false;

		LvPreviewLoader(OAApi api) {
			this.api = api;
		}

		void displayImage(String imageId, ImageView view) {
			Bitmap bmp = imageId != null ? cache.get(imageId) : null;
			// Sets the cached bitmap or null, so a recycled view drops the previous row's image
			// immediately.
			view.setImageBitmap(bmp);
			// With nothing to load, the entry in wanted is dropped so that a pending load cannot
			// overwrite this view later.
			if (bmp != null || imageId == null || stopped) {
				wanted.remove(view);
				return;
			}
			wanted.put(view, imageId);
			synchronized (queue) {
				// Moving the view to the front keeps each view queued only once and serves the
				// rows just bound before older ones.
				queue.remove(view);
				queue.addFirst(view);
				queue.notify();
			}
			if (thread == null) {
				thread = new Thread(this, "LvPreviewLoader");
				// A daemon thread, so the idle loader does not keep the process alive.
				thread.setDaemon(true);
				thread.start();
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					final ImageView view;
					synchronized (queue) {
						while (queue.isEmpty())
							queue.wait();
						view = queue.removeFirst();
					}
					// The view may have been rebound or served from the cache since it was queued;
					// only its current wish counts, and if it has none the view is skipped.
					final String imageId = wanted.get(view);
					if (imageId == null)
						continue;
					Bitmap bmp = cache.get(imageId);
					if (bmp == null) {
						// Tries the api's cached copy first, then falls back to the web at 120 by
						// 120 and caches what that returns.
						bmp = api.receiveCachedBitmap(imageId, false);
						if (bmp == null) {
							bmp = api.receiveBitmapWithIdFromWeb_safe(imageId, 120, 120, false);
							if (bmp != null)
								api.cacheDrawableOrBitmap(bmp, imageId, false);
						}
					}
					// A failed load leaves the view empty; the image is requested again the next
					// time the row is bound.
					if (bmp == null || stopped)
						continue;
					cache.put(imageId, bmp);
					final Bitmap loaded = bmp;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the main thread. The check drops the bitmap if the view now
							// waits for another image, so a scrolled row never shows a stale
							// picture.
							if (imageId.equals(wanted.get(view))) {
								wanted.remove(view);
								view.setImageBitmap(loaded);
							}
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread
			}
		}

		public void stopThread() {
			// stopped also makes displayImage stop queueing, and interrupt wakes the wait on the
			// queue, which ends run.
			stopped = true;
			if (thread != null)
				thread.interrupt();
		}

		public void clearCache() {
			// Clears only the memory cache; images stored through the api stay.
			cache.clear();
		}
	}
}
