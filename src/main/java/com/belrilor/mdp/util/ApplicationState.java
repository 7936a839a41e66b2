package com.belrilor.mdp.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The persisted state of the application: global values, and values kept
 * per document id (title). Values are strings, booleans, ints, longs and
 * string arrays; a value read as another type than the one it was stored
 * with is converted (an int stored as 5 reads back as the string "5").
 * <p>
 * A missing value reads as null (strings), false, 0, or an empty array; a
 * string array does not read as a string.
 * Storing a null string or array removes the key.
 * <p>
 * Subclasses decide where the state is kept: they implement load() and
 * save() on top of the tables held here.
 */
public abstract class ApplicationState
{
	/** global key -> value */
	protected Hashtable globals = new Hashtable();

	/** document id -> (key -> value) */
	protected Hashtable titles = new Hashtable();

	/**
	 * Reads the state from its store, replacing the values held.
	 */
	public abstract void load();

	/**
	 * Writes the state to its store.
	 */
	public abstract void save();

	// Global values
	//------------------------------------------

	public synchronized boolean containsGlobalKey(String key)
	{
		return globals.containsKey(key);
	}

	public synchronized Enumeration getGlobalKeys(String prefix)
	{
		// The matching keys are copied into a Vector, so callers such as removeGlobalBranch can
		// remove from globals while walking the result. prefix must not be null.
		Vector keys = new Vector();
		for (Enumeration e = globals.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if (key.startsWith(prefix))
				keys.addElement(key);
		}
		return keys.elements();
	}

	public synchronized void removeGlobalKey(String key)
	{
		globals.remove(key);
	}

	/**
	 * Removes every global key that starts with prefix; "" removes all of them.
	 */
	public synchronized void removeGlobalBranch(String prefix)
	{
		for (Enumeration e = getGlobalKeys(prefix); e.hasMoreElements(); )
			globals.remove(e.nextElement());
	}

	/**
	 * Replaces the global keys under prefix with vars (full key -> String value).
	 * Keys under prefix that vars does not hold are removed, and so are keys
	 * whose new value is empty.
	 * @return the keys that changed, with their new value; a removed key
	 *         maps to "".
	 */
	public synchronized Hashtable updateGlobalBranch(String prefix, Hashtable vars)
	{
		Hashtable updated = new Hashtable();

		// First pass: keys under prefix that vars does not hold are removed. Keys in vars need not
		// start with prefix; they are stored as given.
		for (Enumeration e = getGlobalKeys(prefix); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if (!vars.containsKey(key))
			{
				globals.remove(key);
				updated.put(key, "");
			}
		}

		for (Enumeration e = vars.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			// Every value in vars must be a String; any other type fails the cast.
			String value = (String)vars.get(key);
			// The values are compared as strings. An int 5 stored earlier and "5" in vars count as
			// unchanged, and the stored value stays an Integer.
			String oldValue = getGlobalString(key);
			// An empty value removes the key, and the key is reported only if it held a value.
			if (value.length() == 0)
			{
				if (oldValue != null)
				{
					globals.remove(key);
					updated.put(key, "");
				}
			}
			else if (!value.equals(oldValue))
			{
				globals.put(key, value);
				updated.put(key, value);
			}
		}
		return updated;
	}

	public synchronized String getGlobalString(String key)
	{
		return toStringValue(globals.get(key));
	}

	public synchronized void setGlobalString(String key, String value)
	{
		put(globals, key, value);
	}

	public synchronized boolean getGlobalBoolean(String key)
	{
		return toBooleanValue(globals.get(key));
	}

	public synchronized void setGlobalBoolean(String key, boolean value)
	{
		globals.put(key, Boolean.valueOf(value));
	}

	public synchronized int getGlobalInt(String key)
	{
		// Narrowed from long, so a stored long above Integer.MAX_VALUE wraps; 4294967297 reads
		// back as 1.
		return (int)toLongValue(globals.get(key));
	}

	public synchronized void setGlobalInt(String key, int value)
	{
		globals.put(key, Integer.valueOf(value));
	}

	public synchronized long getGlobalLong(String key)
	{
		return toLongValue(globals.get(key));
	}

	public synchronized void setGlobalLong(String key, long value)
	{
		globals.put(key, Long.valueOf(value));
	}

	public synchronized String[] getGlobalStringArray(String key)
	{
		return toStringArrayValue(globals.get(key));
	}

	public synchronized void setGlobalStringArray(String key, String[] values)
	{
		// Cloned so that later changes to the caller's array do not reach the stored state.
		put(globals, key, values == null ? null : (String[])values.clone());
	}

	// Values of a document
	//------------------------------------------

	public synchronized boolean containsKey(String documentId, String key)
	{
		Hashtable values = (Hashtable)titles.get(documentId);
		return values != null && values.containsKey(key);
	}

	public synchronized void removeKey(String documentId, String key)
	{
		Hashtable values = (Hashtable)titles.get(documentId);
		if (values != null)
		{
			values.remove(key);
			// A document with no values left is dropped, so titles never keeps an empty table.
			if (values.isEmpty())
				titles.remove(documentId);
		}
	}

	/**
	 * Removes every value kept for a document.
	 */
	public synchronized void removeTitle(String documentId)
	{
		titles.remove(documentId);
	}

	/**
	 * Removes every value kept for the documents whose id starts with prefix.
	 */
	public synchronized void removeTitlesWithPrefix(String prefix)
	{
		Vector documentIds = new Vector();
		for (Enumeration e = titles.keys(); e.hasMoreElements(); )
		{
			String documentId = (String)e.nextElement();
			if (documentId.startsWith(prefix))
				documentIds.addElement(documentId);
		}
		for (int i = 0; i < documentIds.size(); i++)
			titles.remove(documentIds.elementAt(i));
	}

	/**
	 * Removes all values, global and per document.
	 */
	public synchronized void clearAll()
	{
		globals.clear();
		titles.clear();
	}

	public synchronized String getStringValue(String documentId, String key)
	{
		return toStringValue(get(documentId, key));
	}

	public synchronized void setStringValue(String documentId, String key, String value)
	{
		put(documentId, key, value);
	}

	public synchronized boolean getBooleanValue(String documentId, String key)
	{
		return toBooleanValue(get(documentId, key));
	}

	public synchronized void setBooleanValue(String documentId, String key, boolean value)
	{
		put(documentId, key, Boolean.valueOf(value));
	}

	public synchronized int getIntValue(String documentId, String key)
	{
		return (int)toLongValue(get(documentId, key));
	}

	public synchronized void setIntValue(String documentId, String key, int value)
	{
		put(documentId, key, Integer.valueOf(value));
	}

	public synchronized long getLongValue(String documentId, String key)
	{
		return toLongValue(get(documentId, key));
	}

	public synchronized void setLongValue(String documentId, String key, long value)
	{
		put(documentId, key, Long.valueOf(value));
	}

	public synchronized String[] getStringArray(String documentId, String key)
	{
		return toStringArrayValue(get(documentId, key));
	}

	public synchronized void setStringArray(String documentId, String key, String[] values)
	{
		put(documentId, key, values == null ? null : (String[])values.clone());
	}

	// Helpers
	//------------------------------------------

	private Object get(String documentId, String key)
	{
		Hashtable values = (Hashtable)titles.get(documentId);
		return values == null ? null : values.get(key);
	}

	private void put(String documentId, String key, Object value)
	{
		Hashtable values = (Hashtable)titles.get(documentId);
		if (values == null)
		{
			// Removing a value from a document that has none creates no empty table.
			if (value == null)
				return;
			values = new Hashtable();
			titles.put(documentId, values);
		}
		put(values, key, value);
		if (values.isEmpty())
			titles.remove(documentId);
	}

	private static void put(Hashtable table, String key, Object value)
	{
		if (value == null)
			table.remove(key);
		else
			table.put(key, value);
	}

	private static String toStringValue(Object value)
	{
		if (value == null)
			return null;
		// A string array has no string form; it reads as null, as if the key were missing.
		if (value instanceof String[])
			return null;
		return value.toString();
	}

	private static boolean toBooleanValue(Object value)
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Any nonzero number reads as true, and 0 as false.
		if (value instanceof Number)
			return ((Number)value).longValue() != 0;
		if (value instanceof String)
			return TypeConversions.stringToBoolean((String)value);
		return false;
	}

	private static long toLongValue(Object value)
	{
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof String)
		{
			try
			{
				// The text is trimmed first, so " 12 " reads as 12. Text that is not a whole
				// number, such as "1.5", reads as 0.
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	private static String[] toStringArrayValue(Object value)
	{
		if (value == null)
			return new String[0];
		if (value instanceof String[])
			return (String[])((String[])value).clone();
		// A single value reads as a one-element array, so the int 5 reads as {"5"}.
		return new String[] { value.toString() };
	}
}
