/*
 * Converts preference strings to lists and back: integers as comma-separated text, LIDs and
 * container states as JSON arrays, and payment inventories as JSON through one shared Jackson
 * mapper. Parsers log errors and return what they built so far, and joiners skip elements that
 * fail to serialize, instead of throwing these errors.
 */
package net.obdemex.sg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.payments.util.Inventory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * We keep here all the essence of preferences string parsing
 */
public class PreferencesHelper {
	final private static String TAG = PreferencesHelper.class.getName();


    /**
     * Unknown JSON properties are ignored, so stored inventory JSON that carries extra fields
     * still deserializes.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public static List<Integer> parseInts(String value) {
		final List<Integer> result = new ArrayList<Integer>();
		// Empty input yields an empty list. Bad items are logged and skipped: "1,x,3" gives [1,
		// 3], because NumberFormatException is an IllegalArgumentException.
		if(!"".equals(value)) {
			final String [] splitted = value.split(",");
			for(String arrayStr : splitted) {
				try {
					result.add(Integer.valueOf(arrayStr));
				} catch (IllegalArgumentException e) {
					SGLog.e(TAG, "Can't parse value", e);
				}
			}
		}
		return result;
	}

	/**
	 * [1, 2, 3] gives "1,2,3"; an empty collection gives "", which parseInts reads back as an
	 * empty list.
	 */
	public static String joinInts(Collection<Integer> coll) {
		final StringBuilder result = new StringBuilder();
		boolean first = true;

		for(Integer i : coll) {
			if(!first) {
				result.append(',');
			}
			first = false;
			result.append(i);
		}

		return result.toString();
	}

	public static List<LID> parseLids(String value) {
		final List<LID> result = new ArrayList<LID>();
		try {
			// A bad element ends the loop, so the list keeps only the entries before it; input
			// that is not a JSON array gives an empty list.
			JSONArray array = new JSONArray(value);

			for(int i = 0; i < array.length(); i ++) {
				result.add(new LID(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static String joinLids(Collection<LID> coll) {
		final JSONArray array = new JSONArray();
		for(LID lid : coll) {
			try {
				array.put(lid.toJSON());
			} catch (JSONException e) {
				SGLog.e(TAG, e.getMessage(), e);
			}
		}
		return array.toString();
	}

	public static List<ContainerState> parseContanerStates(String value) {
		final List<ContainerState> result = new ArrayList<ContainerState>();
		try {
			// Same failure rule as parseLids: entries before a bad element are kept and the rest
			// are dropped.
			JSONArray array = new JSONArray(value);
			for(int i = 0; i < array.length(); i++) {
				result.add(new ContainerState(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static String joinContanerStates(Collection<ContainerState> coll) {
		final JSONArray array = new JSONArray();
		for(ContainerState cs : coll) {
			try {
				array.put(cs.toJSON());
			} catch (JSONException e) {
				SGLog.e(TAG, e.getMessage(), e);
			}
		}
		return array.toString();
	}

	public static List<LID> extractLids(Collection<ContainerState> input) {
		final List<LID> result = new ArrayList<LID>();
		for(ContainerState cs : input) {
			result.add(cs.getLid());
		}
		return result;
	}

	/**
	 * Returns null when Jackson cannot serialize the inventory.
	 */
	public static String paymentsToJSON(Inventory inventory){
        String value = null;
        try {
             value = objectMapper.writeValueAsString(inventory);
        } catch (JsonProcessingException e) {
            SGLog.error("", e);
        }
        return  value;
    };

    public static Inventory paymentsFromJSON(String inventory){
        Inventory values = null;
        // Null or empty input yields null, and so does any read failure.
        if ((null != inventory) && (!inventory.isEmpty())) {
            try {
                values = objectMapper.readValue(inventory, Inventory.class);
            } catch (Exception e) {
                SGLog.error("", e);
            }
        }
            return values;
    }
}
