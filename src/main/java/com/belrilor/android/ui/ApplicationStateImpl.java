package com.belrilor.android.ui;

import android.content.Context;

import com.belrilor.mdp.util.ApplicationState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The application state of the Android reader, kept in the text file
 * "appstate.txt" of the application's private files directory
 * (Context.getFilesDir()), so settings, server hosts, unlock codes and
 * the other values survive a restart.
 * <p>
 * The file is UTF-8, one value per line, fields separated by tabs:
 * <pre>
 *   scope TAB type TAB key TAB value [TAB value ...]
 * </pre>
 * scope is "*" for a global value, or the document id the value belongs to.
 * type is S (string), B (boolean, "true"/"false"), I (int), L (long) or
 * A (string array: one field per element, none for an empty array).
 * In keys and values a backslash is written "\\", a tab "\t", a newline
 * "\n" and a carriage return "\r". Empty lines and lines starting with '#'
 * are skipped. For example:
 * <pre>
 *   *	S	/Controller/WebServer	127.0.0.1:8080
 *   *	B	userInfo	true
 *   K2ABDATA	I	/Controller/LastIndex	3
 * </pre>
 * Each load() counts one more run of the application in the global long
 * "instance".
 */
public class ApplicationStateImpl extends ApplicationState
{
	public static final String FILENAME = "appstate.txt";
	public static final String KEY_INSTANCE = "instance";

	private static final String GLOBAL_SCOPE = "*";

	public ApplicationStateImpl()
	{
	}

	/**
	 * @return the file that holds the state, or null when the application
	 *         context is not known yet.
	 */
	public File getFile()
	{
		Context context = Controller.getController().getArtApplicationContext();
		if (context == null)
			return null;
		return new File(context.getFilesDir(), FILENAME);
	}

	public synchronized void load()
	{
		// Cleared first so values that are no longer in the file do not survive a reload.
		globals.clear();
		titles.clear();

		File file = getFile();
		if (file != null && file.exists())
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
					readLine(line);
			}
			catch (IOException e)
			{
				// A read error keeps the values read up to that line.
				System.out.println("ApplicationStateImpl.load: " + e);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		// Counted in memory even when the file is missing or unreadable; it reaches the file at
		// the next save.
		setGlobalLong(KEY_INSTANCE, getGlobalLong(KEY_INSTANCE) + 1);
	}

	public synchronized void save()
	{
		File file = getFile();
		if (file == null)
			return;

		// written to a temporary file first, which then replaces the old one
		File tmpFile = new File(file.getPath() + ".tmp");
		Writer writer = null;
		try
		{
			// Creates the files directory if it does not exist yet.
			file.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
			writer.write("# Belrilor application state\n");
			writeTable(writer, GLOBAL_SCOPE, globals);
			for (Enumeration e = titles.keys(); e.hasMoreElements(); )
			{
				String documentId = (String)e.nextElement();
				writeTable(writer, documentId, (Hashtable)titles.get(documentId));
			}
			writer.close();
			writer = null;

			// When the rename fails, the old file is left as it was.
			if (!tmpFile.renameTo(file))
				throw new IOException("Cannot replace " + file);
		}
		catch (IOException e)
		{
			System.out.println("ApplicationStateImpl.save: " + e);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
				}
			}
			// Runs in every case; after a successful rename the temporary file no longer exists.
			tmpFile.delete();
		}
	}

	private void readLine(String line)
	{
		if (line.length() == 0 || line.charAt(0) == '#')
			return;

		// The limit of -1 keeps trailing empty fields: "*\tS\tk\t" gives 4 fields with the value
		// "", not 3 fields and a dropped line.
		String[] fields = line.split("\t", -1);
		// Lines without scope, type and key are skipped.
		if (fields.length < 3)
			return;

		String scope = unescape(fields[0]);
		String type = fields[1];
		String key = unescape(fields[2]);
		// Scalar types use only the first value field; any further fields are ignored.
		String value = fields.length > 3 ? unescape(fields[3]) : null;

		Object object = null;
		try
		{
			if ("S".equals(type) && value != null)
				object = value;
			else if ("B".equals(type) && value != null)
				object = Boolean.valueOf("true".equals(value));
			else if ("I".equals(type) && value != null)
				object = Integer.valueOf(value.trim());
			else if ("L".equals(type) && value != null)
				object = Long.valueOf(value.trim());
			else if ("A".equals(type))
			{
				// "*\tA\tk" has 3 fields, so it reads back as an empty array.
				String[] values = new String[fields.length - 3];
				for (int i = 0; i < values.length; i++)
					values[i] = unescape(fields[i + 3]);
				object = values;
			}
		}
		catch (NumberFormatException e)
		{
			object = null;
		}
		// An unknown type, or a scalar with no value field, skips the line.
		if (object == null)
			return;

		if (GLOBAL_SCOPE.equals(scope))
			globals.put(key, object);
		else
		{
			Hashtable values = (Hashtable)titles.get(scope);
			if (values == null)
			{
				values = new Hashtable();
				titles.put(scope, values);
			}
			values.put(key, object);
		}
	}

	private static void writeTable(Writer writer, String scope, Hashtable table) throws IOException
	{
		// sorted keys keep the file readable and stable between saves
		Vector keys = new Vector(table.keySet());
		// Keys must all be Strings; the sort and the cast below need it.
		java.util.Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.elementAt(i);
			Object value = table.get(key);
			StringBuffer line = new StringBuffer();
			line.append(escape(scope)).append('\t');
			if (value instanceof String[])
			{
				String[] values = (String[])value;
				line.append('A').append('\t').append(escape(key));
				for (int j = 0; j < values.length; j++)
					line.append('\t').append(escape(values[j] == null ? "" : values[j]));
			}
			else
			{
				char type;
				if (value instanceof Boolean)
					type = 'B';
				else if (value instanceof Integer)
					type = 'I';
				else if (value instanceof Long)
					type = 'L';
				else
					type = 'S';
				// Any other type is written with toString and reads back as a String.
				line.append(type).append('\t').append(escape(key)).append('\t').append(escape(value.toString()));
			}
			line.append('\n');
			writer.write(line.toString());
		}
	}

	private static String escape(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\t': sb.append("\\t"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		// Strings with no backslash are returned as they are.
		if (s.indexOf('\\') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = s.charAt(i);
			// A lone backslash at the end is kept as it is.
			if (c == '\\' && i + 1 < n)
			{
				char next = s.charAt(++i);
				switch (next)
				{
					case 't': sb.append('\t'); break;
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					// "\\\\" gives one backslash here; any other escaped character loses its
					// backslash.
					default: sb.append(next); break;
				}
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
