/*
 * Gathers app-wide constants: intent extra keys, action names, content digest names, relation type
 * codes with a lookup map from name to code, map zoom bounds, rate limits and notification ids. It
 * also builds the single public AppConfiguration, APP_CONFIG, in a static block from
 * MyAppConfiguration. The private presets are anonymous AppConfiguration subclasses whose instance
 * initializer sets digestType, showDevMenuOptions, noLoggingOnServer and showTutorUnconditionally.
 * Static initializers run in textual order, and the relation map depends on that order.
 */
package net.obdemex.sg;

import java.util.HashMap;

public class SGConstants {

	public static final String OSM_LOG_TAG = "OSM";
	
	/**
	 * Keys for intent extras; sender and receiver must use the same constant, because a mismatched
	 * key makes the extra read as absent.
	 */
	public static final String LANG_EXTRA = "language";
	public static final String URL_INTENT_EXTRA = "url";
	public static final String AREAID_INTENT_EXTRA = "areaid";
	public static final String AREALID_INTENT_EXTRA = "arealid";
	public static final String IMAGE_URL_INTENT_EXTRA = "imageurl";
	public static final String UNLOCODE_INTENT_EXTRA = "unlocode";
	public static final String POIID_INTENT_EXTRA = "poiid";
	public static final String POILID_INTENT_EXTRA = "poilid";
	public static final String POITEXT_INTENT_EXTRA = "poitext";
	public static final String POINAME_INTENT_EXTRA = "poiname";
	public static final String GUIDESPROVIDER_INTENT_EXTRA = "guidesprovider";
	public static final String GUIDEID_INTENT_EXTRA = "guideid";
	public static final String GUIDE_INTENT_EXTRA = "guide";
	public static final String WALKID_INTENT_EXTRA = "walkid";
	public static final String CONTAINER_ID_EXTRA = "containerid";
	public static final String REFERRER_INTENT_EXTRA = "referrer";

	public static final String TRIGGER_TYPE_QRCODE = "qrcode";
	public static final String TRIGGER_TYPE_LOCATION = "location";
	public static final String TRIGGER_TYPE_TIME_FILLER = "time";
	public static final String TRIGGER_TYPE_NUMBER = "number";
	public static final String TRIGGER_TYPE_MANUAL = "manual";

	
	/**
	 * Custom action strings; a filter matches only the exact string, so renaming one changes which
	 * receivers catch it.
	 */
	public static final String NEW_MAP_ACTION = "net.obdemex.sg.ui.map.NEW_MAP";
	public static final String SHOW_POISCREEN_ACTION = "net.obdemex.sg.ui.map.SHOW_POI_SCREEN";
	public static final String SHOW_POI_ON_MAP_ACTION = "net.obdemex.sg.ui.map.SHOW_POI_ON_MAP";
	public static final String ACTION_PROCESS_REFERRER = "net.obdemex.sg.PROCESS_REFERRER";
	public static final String ACTION_SEND_LOGS = "net.obdemex.sg.SEND_LOGS";
	public static final String ACTION_GPS_DOWN = "net.obdemex.sg.ui.map.GPS_DOWN";
	public static final String SHARE_WALK_ACTION = "net.obdemex.sg.social.SHARE_WALK";
	
	/**
	 * Public digest names; DIGEST_BUILT_IN is also the digest type of the APP_CONFIG_BOATS preset.
	 */
	public static final String DIGEST_BUILT_IN = "built_in";
	public static final String DIGEST_BUILT_IN_APK = "built_in_apk";
	
	/**
	 * Blank final, so the compiler requires exactly one assignment, which the static block below
	 * makes.
	 */
	public static final AppConfiguration APP_CONFIG;
	
	/**
	 * Digest names used by the private presets; the development preset uses DIGEST_TEST.
	 */
	private static final String DIGEST_DEV = "dev";
	private static final String DIGEST_MUSEUMS = "hmao";
	private static final String DIGEST_BETA = "beta";
	private static final String DIGEST_PRERELEASE = "prerelease3";
	private static final String DIGEST_MAIN = "release";
	private static final String DIGEST_STORY = "spbstory";
	private static final String DIGEST_TEST = "Relations";

	public static final String LABEL_PUBLISHED = "PUBLISHED";
	public static final String LABEL_CURRENT = "CURRENT";
	
	/**
	 * Double-brace initialization: an anonymous subclass whose instance block sets inherited
	 * fields; fields it leaves alone keep AppConfiguration's defaults.
	 */
	private static final AppConfiguration APP_CONFIG_MUSEUMS =
			new AppConfiguration() {{
				showDevMenuOptions = false;
				digestType = DIGEST_MUSEUMS;
				noLoggingOnServer = false;
				showTutorUnconditionally = false;
			}};
			
	private static final AppConfiguration APP_CONFIG_BETA =
			new AppConfiguration() {{
				showDevMenuOptions = false;
				digestType = DIGEST_BETA;
				noLoggingOnServer = false;
				showTutorUnconditionally = false;
			}};
			
	/**
	 * Only this preset and the release preset set contentLabel to null explicitly.
	 */
	private static final AppConfiguration APP_CONFIG_PRERELEASE =
			new AppConfiguration() {{
				showDevMenuOptions = true;
				digestType = DIGEST_PRERELEASE;
				noLoggingOnServer = false;
				showTutorUnconditionally = false;
				contentLabel = null;
			}};
			
	private static final AppConfiguration APP_CONFIG_RELEASE =
			new AppConfiguration() {{
				showDevMenuOptions = false;
				digestType = DIGEST_MAIN;
				noLoggingOnServer = false;
				showTutorUnconditionally = false;
				contentLabel = null;
			}};
			
	/**
	 * The development and story presets turn developer menu options on and set noLoggingOnServer
	 * to true.
	 */
	private static final AppConfiguration APP_CONFIG_DEVELOPMENT =
			new AppConfiguration() {{
				showDevMenuOptions = true;
				digestType = DIGEST_TEST;
				noLoggingOnServer = true;
				showTutorUnconditionally = false;
			}};
		 
	
	private static final AppConfiguration APP_CONFIG_STORY =
			new AppConfiguration() {{
				showDevMenuOptions = true;
				digestType = DIGEST_STORY;
				noLoggingOnServer = true;
				showTutorUnconditionally = false;
			}};
			
	/**
	 * The only preset that sets audioFormat, here to "ogg".
	 */
	private static final AppConfiguration APP_CONFIG_BOATS =
			new AppConfiguration() {{
				showDevMenuOptions = false;
				digestType = DIGEST_BUILT_IN;
				noLoggingOnServer = false;
				showTutorUnconditionally = false;
				audioFormat = "ogg";
			}};
			
	/**
	 * Container type codes, kept separate from the relation codes below even though the values 1
	 * and 2 appear there too.
	 */
	public static final int CONTAINER_TYPE_AREA = 1;
	public static final int CONTAINER_TYPE_EXCURSION = 2;
	
	static{
			// APP_CONFIG comes from MyAppConfiguration, not from any preset above.
			APP_CONFIG = new MyAppConfiguration();
	}
	
	/**
	 * Relation type codes are Integer objects, not int compile-time constants, so they get their
	 * values at class initialization in textual order; the map block below must stay after them or
	 * it would store nulls.
	 */
	public static final Integer NO_ID = -1;
	public static final Integer CONTAINER_INTRO = 1;
	public static final Integer CONTAINER_FILLER = 2;
	public static final Integer POI_ONLY_AFTER = 3;
	public static final Integer POI_CONTEXT = 4;
	public static final Integer POI_DIRECTION_NEXT = 5;
	public static final Integer POI_RECOMMEND_NEXT = 6;
	public static final Integer POI_SEQUENCE = 7;
	public static final Integer CONTAINER_TUTOR = 8;
	/**
	 * Declared as int, so it is a compile-time constant that autoboxes when put into the map; its
	 * code 22 breaks the otherwise 1 to 13 run.
	 */
	public static final int CONTAINER_MOBILE_TUTOR = 22;
	public static final Integer POI_DO_NOT_PLAY_AFTER = 9;
	public static final Integer CONTAINER_FINALE = 10;
	public static final Integer POI_PLAY_EXACTLY_AFTER = 11;
	public static final Integer CONTAINER_PAUSE_FINALE = 12;
	public static final Integer CONTAINER_RESUME_INTRO = 13;
	
	/**
	 * Maps each relation constant's own name to its code, e.g. "POI_SEQUENCE" to 7; looking up an
	 * unknown name returns null.
	 */
	public static final HashMap<String, Integer> relationNameToType = new HashMap<String, Integer>();
	static {
		relationNameToType.put("CONTAINER_INTRO", SGConstants.CONTAINER_INTRO);
		relationNameToType.put("CONTAINER_FILLER", SGConstants.CONTAINER_FILLER);
		relationNameToType.put("POI_ONLY_AFTER", SGConstants.POI_ONLY_AFTER);
		relationNameToType.put("POI_CONTEXT", SGConstants.POI_CONTEXT);
		relationNameToType.put("POI_DIRECTION_NEXT",
				SGConstants.POI_DIRECTION_NEXT);
		relationNameToType.put("POI_RECOMMEND_NEXT",
				SGConstants.POI_RECOMMEND_NEXT);
		relationNameToType.put("POI_SEQUENCE", SGConstants.POI_SEQUENCE);
		relationNameToType.put("CONTAINER_TUTOR", SGConstants.CONTAINER_TUTOR);
		relationNameToType.put("CONTAINER_MOBILE_TUTOR", SGConstants.CONTAINER_MOBILE_TUTOR);
		relationNameToType.put("POI_DO_NOT_PLAY_AFTER",
				SGConstants.POI_DO_NOT_PLAY_AFTER);
		relationNameToType.put("CONTAINER_FINALE", SGConstants.CONTAINER_FINALE);
		relationNameToType.put("POI_PLAY_EXACTLY_AFTER",
				SGConstants.POI_PLAY_EXACTLY_AFTER);
		relationNameToType.put("CONTAINER_PAUSE_FINALE",
				SGConstants.CONTAINER_PAUSE_FINALE);
		relationNameToType.put("CONTAINER_RESUME_INTRO",
				SGConstants.CONTAINER_RESUME_INTRO);
	}
	
	/**
	 * Zoom runs from MIN_ZOOM 1 to MAX_ZOOM 18, and the offline limit is one level lower, at 17.
	 */
	public static final int BASE_ZOOM = 14;
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 18;
	public static final int MAX_OFFLINE_ZOOM = 17;
	public static final int DEFAULT_ZOOM = 15;
	
	/**
	 * Held in an int: 1,200,000 ms fits, but values past about 24.8 days would overflow.
	 */
	public static final int TIME_RATE_LIMIT = 1000*60*20; // 20 minutes, in millis.
	public static final double ACCURACY_VERY_GOOD = 1.5; // meter.
	public static final double ACCURACY_GOOD_TO_PLAY = 50; // meter.
	public static final int POI_COUNT_RATE_LIMIT = 10;
	
	public static final int MAP_TILE_SIZE = 256;
	
	public static final boolean SHARING_ENABLED = true;

    /**
     * These ids must stay distinct, because Android replaces a shown notification when another one
     * is posted with the same id.
     */
    public static final int NOTIFICATION_ID_MLT = 0;
	public static final int NOTIFICATION_ID_CONTAINER_STATE = 1;
	public static final int NOTIFICATION_ID_WE_ARE_IN = 2;
		
}
