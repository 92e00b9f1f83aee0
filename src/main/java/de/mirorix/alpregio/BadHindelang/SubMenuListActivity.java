/*
 * Builds a one-level submenu from the launching intent and turns a tap on a row into the next
 * activity's intent. onCreate fills the parallel lists names and uris in one of two modes: from
 * one category group of the cached tour or POI tree, or from name/URI pairs filtered by
 * NavigationItemsHelper. onItemClick checks the same mode (positions null or not) to decide how
 * the tapped row becomes an intent. The adapter shows names, so a row position indexes both lists
 * directly.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.NavigationItemsHelper;

import java.util.ArrayList;

/**
 * A submenu in the look of the main menu. With "positions" {-1, i} and "touren" it lists the
 * categories of group i of the tour or POI tree; otherwise (CASE 3) the names of the
 * "additionalSubMenu" name/URI pairs whose URI can be handled.
 */
public class SubMenuListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * In pair mode entry i here and entry i of uris belong to row i; in tree mode uris stays
	 * empty.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> uris = new ArrayList<String>();
	/**
	 * Only positions[1], the group index, is ever read; null selects the pair mode.
	 */
	private int[] positions;
	private boolean touren;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submenu_list);
		((TextView) findViewById(R.id.subMenuHeader)).setText(getIntent().getStringExtra("headerText"));

		positions = getIntent().getIntArrayExtra("positions");
		touren = getIntent().getBooleanExtra("touren", false);
		if (positions != null) {
			OAApi api = OAApi.instance(this);
			JSONObject tree = touren ? api.getCatTreeTouren() : api.getCatTreePOIs();
			try {
				// Reads category[positions[1]].category of the tree; a missing key or an
				// out-of-range group throws JSONException, and only the names added before that
				// stay in the list.
				JSONArray cats = tree.getJSONArray("category").getJSONObject(positions[1]).getJSONArray("category");
				for (int j = 0; j < cats.length(); j++)
					names.add(cats.getJSONObject(j).optString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String[] pairs = getIntent().getStringArrayExtra("additionalSubMenu");
			// Steps by two as name, URI; k + 1 < length drops a trailing name without URI, e.g.
			// length 5 reads 0/1 and 2/3 only.
			for (int k = 0; pairs != null && k + 1 < pairs.length; k += 2) {
				if (NavigationItemsHelper.canHandleUri(pairs[k + 1])) {
					names.add(pairs[k]);
					uris.add(pairs[k + 1]);
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.subMenuList);
		list.setAdapter(new DefaultListAdapter<String>(this, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		if (positions != null)
			intent = NavigationItemsHelper.getCategoryIntent(this, new int[] { position, positions[1] },
					touren, names.get(position));
		else
			intent = NavigationItemsHelper.getIntentFromUri(this, uris.get(position), names.get(position));
		// A null intent leaves the tap without effect.
		if (intent != null)
			startActivity(intent);
	}
}
