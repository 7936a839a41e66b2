/*
 * Dialog that lists the checked items as checkboxes, with Select All and Clear All buttons acting
 * on its adapter. The adapter is built from the items when the dialog is created, and when the
 * dialog stops, a MapIndexActivity parent gets the adapter's selected ordinals as its new
 * selection.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class CheckIndexActivitySelectedListDialog extends MapIndexActivitySelectedListDialog {

	/**
	 * Activity that opened the dialog; it receives the edited selection in onStop.
	 */
	private Activity parent;
	private ListView listView;
	private CheckboxItem[] checkboxItems;
	private CheckboxListAdapter checkboxListAdapter;
	private String titleName;

	public CheckIndexActivitySelectedListDialog(Activity initiator,	CheckboxItem[] items, String title) {
		super(initiator, items, title);
		parent = initiator;
		titleName = title;
		checkboxItems = items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/* Set the screen content from a layout resource. */
		setContentView(R.layout.checkbox_list);
		setTitle(titleName);
		listView = ((ListView) this.findViewById(android.R.id.list));
		checkboxListAdapter = createCheckboxListAdapter();
		listView.setAdapter(checkboxListAdapter);
		listView.setOnItemClickListener(checkboxListAdapter);
		// A transparent cache colour hint keeps the list background visible while scrolling.
		listView.setCacheColorHint(0);
		Button selectButton = ((Button) findViewById(R.id.selectall));
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkboxListAdapter.onSelectAll();
			}
		});
		Button clearAllButton = ((Button) findViewById(R.id.deselectall));
		clearAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkboxListAdapter.onClearAll();
			}
		});
	}

	
	public void onStop() {

		super.onStop();

		// CheckIndexActivity extends MapIndexActivity, so the check screen receives the selection
		// here.
		if (parent instanceof MapIndexActivity) {
			MapIndexActivity mapIndexActivity = (MapIndexActivity) parent;
			mapIndexActivity.setListOrdinalsSelected(checkboxListAdapter
					.getRelativeSelectedOrdinals());

		}
	}

	private CheckboxListAdapter createCheckboxListAdapter() {

		CheckboxListAdapter adapter = null;

		// With no items the dialog dismisses itself and no adapter is built.
		if (checkboxItems != null && checkboxItems.length != 0) {

			adapter = new CheckboxListAdapter(parent, checkboxItems);

		} else { // No checkboxItems were passed in

			dismiss();
		}

		return adapter;
	}

	public CheckboxItem[] getCheckboxItems() {
		return checkboxItems;
	}

}
