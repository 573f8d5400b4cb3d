/*
 * Keeps the app's state in a private SharedPreferences file behind the AppState interface, with
 * one key per stored value. Container states are loaded once into an in-memory map at
 * construction. Reads of container states come from that map, and every put rewrites the whole
 * list to preferences. Other values are read straight from preferences on each call. Each setter
 * takes the static lock, gets an editor from edit() and commits synchronously. Payments data is
 * cached in a field once it has loaded successfully.
 */
package net.obdemex.sg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.payments.util.Inventory;

public class PersistedAppState implements AppState {

	/**
	 * Preference keys, one per stored value; renaming a key leaves values stored under the old
	 * name unreachable, so reads fall back to their defaults.
	 */
	final static private String CONTAINER_STATES = "container_states";
	final static private String VISITED_CONTAINERS = "visited_containers";
	final static private String CURRENT_CONTAINER = "current_container";
	final static private String USER_LANGUAGE = "user_content_lang";
	/**
	 * PAST_WALKS and CURRENT_WALK are never written here; edit() removes them on every commit.
	 */
	final static private String PAST_WALKS = "past_walks";
	final static private String CURRENT_WALK = "current_walk";
	final static private String WAKE_UP_LOCATION= "wake_up_location";
	final static private String LAST_WE_ARE_IN_NOTIFICATION_TIME = "last_we_are_in_notification_time";
	final static private String WALK_TO_SEND = "walk_to_send";
	final static private String REFERRER = "referrer";
	final static private String APP_IS_RATED = "app_is_rated";
	final static private String PAYMENTS = "payments";
	final static private String USER_KEY = "user_key";

	/**
	 * Static, so it serializes writes from every instance in the process, not just this one.
	 */
	private final static Object lock = new Object();

	Context context;
	
	/**
	 * Name of the preferences file; if it changes, every getter returns its default until values
	 * are written again.
	 */
	final public static String PREFERENCES_NAME = "excursia_state";
	
	Inventory paymentsData;

	/**
	 * Loads payments and container states eagerly, so getters do no parsing later; context must be
	 * non-null because every read goes through it.
	 */
	public PersistedAppState(Context contextIn){
		context = contextIn;
        paymentsData=getPaymentsData();
        readContainerStatesData();
    }

	/**
	 * Fetches the preferences object on each call instead of holding one.
	 */
	private SharedPreferences read(){
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every editor handed out also removes the two walk keys, so any commit through it clears
	 * them, whatever else it writes.
	 */
	private SharedPreferences.Editor edit(){
		SharedPreferences.Editor e = context
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// cleanup
		e.remove(CURRENT_WALK);
		e.remove(PAST_WALKS);
		return e;
	}

	/**
	 * Container states by LID, persisted in the preferences.
	 */
	final Map<LID, ContainerState> containerStates = 
			Collections.synchronizedMap(new HashMap<LID, ContainerState>());

	private void readContainerStatesData(){
		final List<ContainerState> stateList = 
				ParseHelper.parseContanerStates(
						read().getString(CONTAINER_STATES, "[]"));
		// Entries with the same LID collapse to the last one in the stored list.
		for (ContainerState cs : stateList) {
			containerStates.put(cs.getLid(), cs);
		}
	}

	/**
	 * The whole map is rewritten on each call, not just the changed entry. The map is read under
	 * its own lock, and inside the commit lock, so a later snapshot is never overwritten by an
	 * earlier one.
	 */
	private void writeContainerStatesData(){
		synchronized (lock) {
		synchronized (containerStates) {
		final String data = ParseHelper.joinContanerStates(containerStates.values());
		edit().putString(CONTAINER_STATES, data).commit();
		}
		}
	}

	@Override
	public Collection<ContainerState> getContainersStates() {
		// A copy is returned so callers can iterate without holding the map's lock; the
		// ContainerState objects themselves are shared, not copied.
		return new ArrayList<ContainerState>(containerStates.values());
	}

	@Override
	public Collection<ContainerState> getContainersStates(CollectionsExt.Predicate<ContainerState> cond) {
		return new ArrayList<ContainerState>(CollectionsExt.findAll(containerStates.values(), cond));
	}

	@Override
	public Map<LID, ContainerState> getContainersStatesMap() {
		return new HashMap<LID, ContainerState>(containerStates);
	}

	@Override
	public ContainerState getContainerState(LID lid) {
		// On a miss, a fresh ContainerState is created, stored and persisted at once, so looking
		// up an unknown LID writes the whole list to preferences.
		ContainerState result = containerStates.get(lid);
		if(null == result) {
			result = new ContainerState(lid);
			putContainerState(result);
		}
		return result;
	}

	@Override
	public void putContainerState(ContainerState state) {
		containerStates.put(state.getLid(), state);

		// Runs on the calling thread, and commit blocks until the write finishes.
		writeContainerStatesData();
	}

	@Override
	public LID getCurrentContainer() {
		// With no stored value, it rebuilds from the string form of LID.EMPTY, so callers get an
		// empty LID rather than null.
		return new LID(read().getString(CURRENT_CONTAINER, LID.EMPTY.toString()));
	}

	@Override
	public void setCurrentContainer(LID currentContainer) {
		synchronized (lock) {
		edit().putString(CURRENT_CONTAINER, currentContainer.toString()).commit();
		}
	}

	@Override
	public Collection<ContainerState> getContainersWithDiskState(final int state) {
		// state is final so the anonymous predicate can capture it; matching compares disk states
		// as ints.
		return getContainersStates(new CollectionsExt.Predicate<ContainerState>() {
			public boolean matches(ContainerState value) {
				return value.getDiskState() == state;
			}
		});
	}

	@Override
	public List<Integer> getVisitedContainers() {
		List<Integer> result = null;
		try {
		// Stored "5,7" gives [5, 7]. An absent or empty value splits into one empty string, which
		// Integer.valueOf rejects, so the key is removed and an empty list is returned. Stored
		// "5,,7" returns [5] and also removes the key.
		final String [] containerStrings = 
				read().getString(VISITED_CONTAINERS, "").split(",");
			result = new ArrayList<Integer>(containerStrings.length);
			for(String s : containerStrings) {
				result.add(Integer.valueOf(s));
			}
		} catch (Exception e) {
			// gracefully handle the case where the value is invalid
			edit().remove(VISITED_CONTAINERS).commit();
		}
		return result;
	}
	
	@Override
	public void addVisitedContainer(Integer containerId) {
		synchronized (lock) {
		// Read and write share one lock, so two concurrent calls to this method cannot lose an
		// append. Duplicates are appended as they come. Example: "" then 5 gives "5", and then 7
		// gives "5,7".
		String visitedContainers = read().getString(VISITED_CONTAINERS, "");
		if(visitedContainers.length() != 0) {
			visitedContainers += ",";
		}
		visitedContainers += containerId;
		
		edit().putString(VISITED_CONTAINERS, visitedContainers).commit();
		}
	}

	@Override
	public Collection<ContainerState> getUsedContainers() {
		// Always the shared immutable empty list.
		return Collections.emptyList();
	}

	/**
	 * Each call builds a new instance, which reloads container states from preferences.
	 */
	public static AppState readAppState(Context context) {
		return new PersistedAppState(context);
	}
	
	@Override
	public String getUserLang() {
		// Returns an empty string when unset; getReferrer returns null instead.
		return read().getString(USER_LANGUAGE, "");
	}

	@Override
	public void setUserLang(String userLang) {
		synchronized (lock) {
		edit().putString(USER_LANGUAGE, userLang).commit();
		}
	}

	@Override
	public String getUserKey() {
		return read().getString(USER_KEY, "");
	}

	@Override
	public void setUserKey(String userKey) {
		synchronized (lock) {
		edit().putString(USER_KEY, userKey).commit();
		}
	}

	@Override
	public String getReferrer() {
		return read().getString(REFERRER, null);
	}

	@Override
	public void setReferrer(String referrer) {
		synchronized (lock) {
			edit().putString(REFERRER, referrer).commit();
		}
	}

	@Override
	public Point getLastWakeUpLocation() {
		Point result = null;
		String locString = read().getString(WAKE_UP_LOCATION, null);
		// Returns null when the value is unset, empty or rejected by Point's constructor; parse
		// failures are logged and swallowed.
		if(null != locString && locString.length() > 0){
			try {
				result = new Point(locString);
			} catch (Exception e) {
				SGLog.error("", e);
			}
		}
		return result;
	}

	@Override
	public void setLastWakeUpLocation(Point location) {
		synchronized (lock) {
			// Stored as location.toString(), which getLastWakeUpLocation passes to Point's string
			// constructor; location must be non-null.
			edit().putString(WAKE_UP_LOCATION, location.toString()).commit();
		}
	}

	@Override
	public long getLastWeAreInNotificationTime() {
		// Returns 0 when no time has been stored.
		return read().getLong(LAST_WE_ARE_IN_NOTIFICATION_TIME, 0);
	}

	@Override
	public void setLastWeAreInNotificationTime(long time) {
		synchronized (lock) {
			edit().putLong(LAST_WE_ARE_IN_NOTIFICATION_TIME, time).commit();
		}
	}

	@Override
	public boolean isThereWalkToSend(){
		return read().getBoolean(WALK_TO_SEND, false);
	}
	@Override
	public void setThereIsWalkToSend(boolean walkToSend){
		synchronized (lock) {
			edit().putBoolean(WALK_TO_SEND, walkToSend).commit();
		}
	}

	@Override
	public String toString() {
		synchronized (lock) {
			// Dumps every stored key and value, including the user key and the payments JSON.
			return read().getAll().toString();
		}
	}

	@Override
	public void setAppIsRated(boolean appIsRated) {
		synchronized (lock) {
			edit().putBoolean(APP_IS_RATED, appIsRated).commit();
		}
	}

	@Override
	public boolean isAppRated() {
		return read().getBoolean(APP_IS_RATED, false);
	}

	@Override
	public void setPaymentsData(Inventory inventory) {
		synchronized (lock) {
			paymentsData=inventory;
			// The cache is updated before serializing, so getPaymentsData returns the new
			// inventory even if paymentsToJSON fails.
			edit().putString(PAYMENTS, PreferencesHelper.paymentsToJSON(inventory)).commit();
		}
	}

	@Override
	public Inventory getPaymentsData() {
		// Only a non-null result is cached; when nothing is stored or parsing fails, each call
		// reads and parses preferences again.
		if(null==paymentsData) {
			paymentsData = PreferencesHelper.paymentsFromJSON(read().getString(PAYMENTS, null));
		}
		return paymentsData;
	}

}
