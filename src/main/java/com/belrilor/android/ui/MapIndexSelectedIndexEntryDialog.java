/*
 * Shows the caller's names as a list in a dialog under the caller's title, with rows made by
 * CheckIndexActivityMatchListDialog's NameListAdapter; a touch outside the dialog closes it.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Read-only list of the drugs selected for an interaction result, titled with their count
 * (e.g. "3 terms selected").
 */
public class MapIndexSelectedIndexEntryDialog extends Dialog
{
	private Activity parent;
	private String[] names;
	private String titleName;

	public MapIndexSelectedIndexEntryDialog(Activity parent, String[] names, String titleName)
	{
		super(parent);
		this.parent = parent;
		this.names = names;
		this.titleName = titleName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(titleName);
		setCanceledOnTouchOutside(true);

		ListView listView = (ListView) findViewById(android.R.id.list);
		// A cache color hint of zero keeps the list transparent while it scrolls.
		listView.setCacheColorHint(0);
		// names must not be null, as Arrays.asList throws on a null array.
		listView.setAdapter(new CheckIndexActivityMatchListDialog.NameListAdapter(parent, Arrays.asList(names)));
	}
}
