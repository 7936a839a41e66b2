package com.elrevio.AdPlatform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad unit as the ad host configures it, with its assets once they are loaded and its display
 * counts. The unit fields themselves are declared in RSAdPlatform.
 *
 * A unit comes from one entry of the configuration's "SponsorUnits" list (loadFromHashtable) or
 * from a binary record (loadFromBytes). Times are in seconds, except SponsorClosedDelay, which is
 * in milliseconds.
 *
 * Whether a unit may be shown for a given state is set by two lists of value lists. Each value
 * list maps state keys to the value they must have; a key is looked up in the host's local state
 * first, then in the global state. A unit matches when no exclusive list is fully met and, if it
 * has inclusive lists, at least one of them is fully met.
 */
public class RSAdUnit extends RSAdPlatform {

	public int[] assetIds = new int[0];					//assets the unit shows, by id
	public boolean isReady = false;						//whether an asset response has come in
	public double weight = 1.0;							//share in the random choice among units
	public long sponsorClosedDelay;						//ms during which no unit shows after a close
	public int displayClose;							//1 shows a close button on the unit
	public String text_titleText;						//text units only: their title
	public String text_subTitleText;
	public String text_titleColor;
	public double text_titleFontSize = 16;
	public double text_subTitleFontSize = 16;
	public ArrayList<HashMap<String, String>> inclusiveValueLists = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> exclusiveValueLists = new ArrayList<HashMap<String, String>>();
	private long lockedUntil = 0;						//seconds; the unit does not apply before this

	public RSAdUnit() {
		super();
		// Each unit gets its own assets map, so units do not share loaded assets.
		assets = new HashMap<Integer, Object>();
	}

	/**
	 * Reads the unit from one configuration entry. Each value is a String or, for AssetIds and the
	 * value lists, a JSONArray. Keys that are missing leave the field as it is.
	 */
	public void loadFromHashtable(Hashtable<String, Object> values) {
		// Empty or unparsable text also leaves a field as it is, so a sparse entry can update a
		// unit that is already loaded.
		unitId = intValue(values.get("UnitId"), unitId);
		unitType = intValue(values.get("UnitType"), unitType);
		provider = intValue(values.get("Provider"), provider);
		orientation = intValue(values.get("Orientation"), orientation);
		orientationPeerId = intValue(values.get("OrientationPeerId"), orientationPeerId);
		displayType = intValue(values.get("DisplayType"), displayType);
		animationMode = intValue(values.get("AnimationMode"), animationMode);
		priority = intValue(values.get("Priority"), priority);
		weight = doubleValue(values.get("Weight"), weight);
		// Timestamps are ints. intValue accepts "1.7E9" as 1700000000, but larger values are
		// clamped to 2147483647.
		startTimestamp = intValue(values.get("StartTimestamp"), startTimestamp);
		endTimestamp = intValue(values.get("EndTimestamp"), endTimestamp);
		displayDelay = doubleValue(values.get("DisplayDelay"), displayDelay);
		displayDuration = doubleValue(values.get("DisplayDuration"), displayDuration);
		displayFullOffset = doubleValue(values.get("DisplayFullOffset"), displayFullOffset);
		loopTime = doubleValue(values.get("LoopTime"), loopTime);
		// The cast keeps the low 16 bits: -1 becomes 65535 and 70000 becomes 4464. This is the
		// same range readChar gives.
		maxDisplayCount = (char)intValue(values.get("MaxDisplayCount"), maxDisplayCount);
		maxSessionDisplayCount = (char)intValue(values.get("MaxSessionDisplayCount"), maxSessionDisplayCount);
		applicabilityMask = longValue(values.get("ApplicabilityMask"), applicabilityMask);
		// Milliseconds, unlike the other times.
		sponsorClosedDelay = longValue(values.get("SponsorClosedDelay"), sponsorClosedDelay);
		displayClose = intValue(values.get("DisplayClose"), displayClose);
		tapActionId = intValue(values.get("TapActionId"), tapActionId);
		tapReferenceId = longValue(values.get("TapReferenceId"), tapReferenceId);
		tapParams = stringValue(values.get("TapParams"), tapParams);
		tapTitle = stringValue(values.get("TapTitle"), tapTitle);
		webViewURL = stringValue(values.get("WebViewURL"), webViewURL);
		text_titleText = stringValue(values.get("TitleText"), text_titleText);
		text_subTitleText = stringValue(values.get("SubTitleText"), text_subTitleText);
		text_titleColor = stringValue(values.get("TitleColor"), text_titleColor);
		text_titleFontSize = doubleValue(values.get("TitleFontSize"), text_titleFontSize);
		text_subTitleFontSize = doubleValue(values.get("SubTitleFontSize"), text_subTitleFontSize);

		Object ids = values.get("AssetIds");
		if (ids instanceof JSONArray) {
			JSONArray idArray = (JSONArray)ids;
			assetIds = new int[idArray.length()];
			for (int i = 0; i < idArray.length(); i++) {
				// optInt converts numeric strings and gives 0 for an entry that is not a number.
				assetIds[i] = idArray.optInt(i);
			}
		} else if (ids instanceof String && ((String)ids).length() > 0) {
			// a single id, or several separated by commas
			String[] idStrings = ((String)ids).split(",");
			assetIds = new int[idStrings.length];
			for (int i = 0; i < idStrings.length; i++) {
				assetIds[i] = intValue(idStrings[i].trim(), 0);
			}
		}

		// A value of another type leaves the current lists in place.
		if (values.get("InclusiveValueLists") instanceof JSONArray) {
			inclusiveValueLists = valueLists((JSONArray)values.get("InclusiveValueLists"));
		}
		if (values.get("ExclusiveValueLists") instanceof JSONArray) {
			exclusiveValueLists = valueLists((JSONArray)values.get("ExclusiveValueLists"));
		}
	}

	/**
	 * Reads the unit from a big-endian binary record, written field by field in this order:
	 * int unitId, unitType, provider, orientation, orientationPeerId, displayType, animationMode,
	 * priority; double weight; int startTimestamp, endTimestamp; double displayDelay,
	 * displayDuration, displayFullOffset, loopTime; char maxDisplayCount, maxSessionDisplayCount;
	 * long applicabilityMask, sponsorClosedDelay; int displayClose, tapActionId; long
	 * tapReferenceId; UTF tapParams, tapTitle, webViewURL, titleText, subTitleText, titleColor
	 * (an empty string for none); double titleFontSize, subTitleFontSize; int asset count and that
	 * many int asset ids; then the inclusive and the exclusive value lists, each as an int list
	 * count, and per list an int pair count and that many UTF key and UTF value pairs.
	 */
	public void loadFromBytes(InputStream bytes) throws IOException {
		// The record has no tags or lengths, so a field out of order shifts every field after it.
		// A short record throws EOFException.
		DataInputStream data = new DataInputStream(bytes);
		unitId = data.readInt();
		unitType = data.readInt();
		provider = data.readInt();
		orientation = data.readInt();
		orientationPeerId = data.readInt();
		displayType = data.readInt();
		animationMode = data.readInt();
		priority = data.readInt();
		weight = data.readDouble();
		startTimestamp = data.readInt();
		endTimestamp = data.readInt();
		displayDelay = data.readDouble();
		displayDuration = data.readDouble();
		displayFullOffset = data.readDouble();
		loopTime = data.readDouble();
		// readChar reads two bytes as an unsigned value from 0 to 65535.
		maxDisplayCount = data.readChar();
		maxSessionDisplayCount = data.readChar();
		applicabilityMask = data.readLong();
		sponsorClosedDelay = data.readLong();
		displayClose = data.readInt();
		tapActionId = data.readInt();
		tapReferenceId = data.readLong();
		// An empty UTF string stands for null, so this form cannot carry an empty text.
		tapParams = readString(data);
		tapTitle = readString(data);
		webViewURL = readString(data);
		text_titleText = readString(data);
		text_subTitleText = readString(data);
		text_titleColor = readString(data);
		text_titleFontSize = data.readDouble();
		text_subTitleFontSize = data.readDouble();

		int assetCount = data.readInt();
		// A negative count throws NegativeArraySizeException.
		assetIds = new int[assetCount];
		for (int i = 0; i < assetCount; i++) {
			assetIds[i] = data.readInt();
		}
		// Inclusive lists come before exclusive ones, in the writer's order.
		inclusiveValueLists = readValueLists(data);
		exclusiveValueLists = readValueLists(data);
	}

	/**
	 * Whether the unit may run at the given time, in seconds: inside its start and end times
	 * (0 means open) and not locked.
	 */
	public boolean appliesToTimestamp(long timestamp) {
		// Both bounds are inclusive: a timestamp equal to startTimestamp or endTimestamp applies.
		if ((startTimestamp != 0) && (timestamp < startTimestamp))
			return false;
		if ((endTimestamp != 0) && (timestamp > endTimestamp))
			return false;
		// The unit applies again from lockedUntil on. The initial 0 never blocks a positive time.
		if (timestamp < lockedUntil)
			return false;
		return true;
	}

	/**
	 * Whether the state allows the unit; see the class comment.
	 */
	public boolean matchesGlobalState(HashMap<String, String> globalState, HashMap<String, String> localState) {
		// Exclusive lists are checked first, so an exclusion wins even when an inclusive list also
		// matches.
		for (HashMap<String, String> valueList : exclusiveValueLists) {
			if (valueListMatches(valueList, globalState, localState))
				return false;
		}
		// With no inclusive lists, any state that is not excluded matches.
		if (inclusiveValueLists.isEmpty())
			return true;
		for (HashMap<String, String> valueList : inclusiveValueLists) {
			if (valueListMatches(valueList, globalState, localState))
				return true;
		}
		return false;
	}

	/**
	 * Keeps the unit from being chosen for the given number of seconds from now.
	 */
	public void lockFor(long time) {
		// Integer division truncates to whole seconds: lockFor(30) at 1000.9 s locks until 1030.
		lockedUntil = (System.currentTimeMillis()/1000) + time;
	}

	private boolean valueListMatches(HashMap<String, String> valueList, HashMap<String, String> globalState, HashMap<String, String> localState) {
		// An empty value list has no keys and matches every state, so an empty exclusive list
		// always blocks the unit.
		for (String key : valueList.keySet()) {
			String stateValue = null;
			// containsKey and not get, so a local key mapped to null hides the global value and
			// fails the list.
			if (localState != null && localState.containsKey(key)) {
				stateValue = localState.get(key);
			} else if (globalState != null) {
				stateValue = globalState.get(key);
			}
			// A key missing from both states fails the list. Values are compared exactly, case
			// included.
			if (stateValue == null || !stateValue.equals(valueList.get(key)))
				return false;
		}
		return true;
	}

	private static ArrayList<HashMap<String, String>> valueLists(JSONArray lists) {
		ArrayList<HashMap<String, String>> valueLists = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < lists.length(); i++) {
			// Entries that are not JSON objects are skipped.
			JSONObject list = lists.optJSONObject(i);
			if (list != null) {
				HashMap<String, String> valueList = new HashMap<String, String>();
				Iterator<String> keys = list.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					valueList.put(key, list.optString(key));
				}
				valueLists.add(valueList);
			}
		}
		return valueLists;
	}

	private static ArrayList<HashMap<String, String>> readValueLists(DataInputStream data) throws IOException {
		ArrayList<HashMap<String, String>> valueLists = new ArrayList<HashMap<String, String>>();
		int listCount = data.readInt();
		for (int i = 0; i < listCount; i++) {
			HashMap<String, String> valueList = new HashMap<String, String>();
			int pairCount = data.readInt();
			for (int j = 0; j < pairCount; j++) {
				String key = data.readUTF();
				// The key is read before its value, in record order.
				valueList.put(key, data.readUTF());
			}
			valueLists.add(valueList);
		}
		return valueLists;
	}

	private static String readString(DataInputStream data) throws IOException {
		String value = data.readUTF();
		return (value.length() == 0) ? null : value;
	}

	private static String stringValue(Object value, String defaultValue) {
		if (value instanceof String && ((String)value).length() > 0)
			return (String)value;
		return defaultValue;
	}

	/**
	 * Numbers arrive as their text; a fraction where a whole number is wanted is cut off.
	 */
	private static int intValue(Object value, int defaultValue) {
		if (value instanceof String && ((String)value).length() > 0) {
			try {
				// parseInt keeps exact values. The parseDouble fallback accepts "12.0", "1e3" or "
				// 5" and truncates toward zero: "-2.7" gives -2, "3000000000" gives 2147483647,
				// "NaN" gives 0.
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				try {
					return (int)Double.parseDouble((String)value);
				} catch (NumberFormatException e2) {
				}
			}
		}
		return defaultValue;
	}

	private static long longValue(Object value, long defaultValue) {
		if (value instanceof String && ((String)value).length() > 0) {
			try {
				// Same fallback as intValue, clamped to the long range.
				return Long.parseLong((String)value);
			} catch (NumberFormatException e) {
				try {
					return (long)Double.parseDouble((String)value);
				} catch (NumberFormatException e2) {
				}
			}
		}
		return defaultValue;
	}

	private static double doubleValue(Object value, double defaultValue) {
		if (value instanceof String && ((String)value).length() > 0) {
			try {
				return Double.parseDouble((String)value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}
}
