/*
 * Converts between stored strings and lists: comma-separated text for integers and JSON arrays for
 * LID and ContainerState objects. Parse failures are logged, not thrown. A bad integer is skipped,
 * while a JSON error stops parsing and returns whatever was read before it. When joining, an
 * element whose toJSON fails is left out.
 */
package net.obdemex.sg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.log.SGLog;

import org.json.JSONArray;
import org.json.JSONException;

public class ParseHelper {

	private static final String TAG = ParseHelper.class.getName();
	
	public static List<Integer> parseInts(String value) {
		List<Integer> result = new ArrayList<Integer>();
		// An empty string gives an empty list. Otherwise split would yield one empty part and log
		// an error.
		if(!"".equals(value)) {
			String[] splitted = value.split(",");
			for (String arrayStr : splitted) {
				try {
					// NumberFormatException is an IllegalArgumentException, so "1,x,3" gives [1,
					// 3]. A part with spaces, such as " 3", is also skipped.
					result.add(Integer.valueOf(arrayStr));
				} catch (IllegalArgumentException e) {
					SGLog.e(TAG, "Can't parse value", e);
				}
			}
		}
		return result;
	}

	public static String joinInts(Iterable<Integer> coll) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Integer i : coll) {
			if(!first) {
				result.append(',');
			}
			first = false;
			result.append(i);
		}
		// [1, 2, 3] gives "1,2,3", and an empty input gives "".
		return result.toString();
	}

	public static String joinInts(Integer... coll) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Integer i : coll) {
			if(!first) {
				result.append(',');
			}
			first = false;
			result.append(i);
		}
		return result.toString();
	}
	
	/**
	 * Join collection with given list of elements
	 * 
	 * @param data - collection to which the elements are added
	 * @param newData - elements which will be moved or added to the end of the collection
	 * @return string with comma separated elements
	 */
	public static String joinInts(Collection<Integer> data, Integer... newData) {
		// Changes data in place. For a list [1, 2, 3] with newData 2, the 2 is moved to the end,
		// giving "1,3,2". For a set, the order is the set's own.
		for (int i = 0; i < newData.length; i++) {
			if(data.contains(newData[i])) {
				data.remove(newData[i]);
			}
			data.add(newData[i]);
		}
		return joinInts(data);
	}
	
	public static List<LID> parseLids(String value) {
		List<LID> result = new ArrayList<LID>();
		try {
			// The whole value must be a JSON array. The first element that fails ends the loop,
			// and earlier elements are kept.
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				result.add(new LID(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static String joinLids(Collection<LID> coll) {
		JSONArray array = new JSONArray();
		for (LID lid : coll) {
			try {
				// Only the element that failed is skipped.
				array.put(lid.toJSON());
			} catch (JSONException e) {
				SGLog.e(TAG, e.getMessage(), e);
			}
		}
		return array.toString();
	}
	
	public static List<ContainerState> parseContanerStates(String value) {
		List<ContainerState> result = new ArrayList<ContainerState>();
		try {
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				result.add(new ContainerState(array.getJSONObject(i)));
			}
		} catch (JSONException e1) {
			SGLog.e(TAG, e1.getMessage(), e1);
		}
		return result;
	}
	
	public static String joinContanerStates(Collection<ContainerState> coll) {
		JSONArray array = new JSONArray();
		for (ContainerState cs : coll) {
			try {
				array.put(cs.toJSON());
			} catch (JSONException e) {
				SGLog.e(TAG, e.getMessage(), e);
			}
		}
		return array.toString();
	}
	
	public static List<LID> extractLids(Collection<ContainerState> input) {
		List<LID> result = new ArrayList<LID>();
		for (ContainerState cs : input) {
			// One LID per state, in input order.
			result.add(cs.getLid());
		}
		return result;
	}
	
}
