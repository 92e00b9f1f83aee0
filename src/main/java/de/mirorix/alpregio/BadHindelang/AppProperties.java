/*
 * Exposes build-time switches read from Android boolean and integer resources through the
 * application context, plus fixed integer codes for region-tree modes and detail-list cases. Each
 * switch sits in a static wrapper field where null means not yet read. Each getter fills its field
 * on first use and returns the cached value afterwards, and init() fills most fields in one go.
 * Since the values come from resources, the application context must be available when a getter or
 * init() first runs.
 */
package de.mirorix.alpregio.BadHindelang;

public class AppProperties {
	// Switches
	private static Boolean themeApp = null;
	/**
	 * Boxed types let null mark a switch that has not been loaded yet; the primitive return type
	 * of each getter unboxes the cached value.
	 */
	private static Boolean includeRegionFilter = null;
	private static Boolean includeOfflineFunctionality = null;
	private static Boolean includeAdMob = null;
	private static Boolean includeAugmentedReality = null;
	private static Boolean includeAudioGuide = null;
	private static Boolean includeOAWinterMap = null;
	private static Integer regionTreeMode = null;
	
	//Regiontree modes
	public static final int REGIONTREE_ALLREGIONS = 0;
	public static final int REGIONTREE_GERMANY = 1;
	public static final int REGIONTREE_AUSTRIA = 2;
	public static final int REGIONTREE_SWITZERLAND = 3;
	
	// Detail list cases
	public static final int DETAILLIST_CASE_CATEGORY = 1;
	public static final int DETAILLIST_CASE_TOPTIPPS = 2;
	public static final int DETAILLIST_CASE_MERKZETTEL = 3;
	public static final int DETAILLIST_CASE_THEMEAPP = 4;
	
	public static boolean isThemeApp() {
		
		if (themeApp == null) {
			themeApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.is_theme_app);
		}
		
		return themeApp;
	}
	
	public static boolean includeRegionFilter() {
		
		if (includeRegionFilter == null) {
			includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
		}
		
		return includeRegionFilter;
	}
	
	public static boolean includeOfflineFunctionality() {
		
		if (includeOfflineFunctionality == null) {
			includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
		}
		
		return includeOfflineFunctionality;
	}
	
	public static boolean includeAdMob() {
		
		if (includeAdMob == null) {
			includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
		}
		
		return includeAdMob;
	}
	
	public static boolean includeAugmentedReality() {
		
		if (includeAugmentedReality == null) {
			includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
		}
		
		return includeAugmentedReality;
	}
	
	public static boolean includeAudioGuide() {
		if(includeAudioGuide == null) {
			includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
		}
		return includeAudioGuide;
	}	
	
	public static boolean includeOAWinterMap() {
		if(includeOAWinterMap == null) {
			includeOAWinterMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_oa_wintermap);
		}
		return includeOAWinterMap;
	}
	
	public static int getRegionTreeMode() {
		if(regionTreeMode == null) {
			// Unlike the other switches this is read with getInteger and returned unchanged, so it
			// only equals a REGIONTREE_ constant if the resource holds a value from 0 to 3.
			regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
		}
		return regionTreeMode;
	}
	/**
	 * Reads the switches eagerly and overwrites any cached values; includeAudioGuide and
	 * includeOAWinterMap are not set here and still load lazily in their getters.
	 */
	public static void init() {
		themeApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.is_theme_app);
		includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
		includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
		includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
		includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
		regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
	}
	
}
