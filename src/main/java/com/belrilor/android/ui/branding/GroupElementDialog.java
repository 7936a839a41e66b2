package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.TabElement;

/**
 * Lists the titles of an installed group element as a panel list; picking one closes the dialog
 * and opens that title.
 */
public class GroupElementDialog extends Dialog implements OnPanelActionListener
{
	private Activity activity;
	private String name;
	private AndroidTitleElement[] titleElements;

	/**
	 * The activity is the dialog's owner and also the context of the list view built in onCreate.
	 */
	public GroupElementDialog(Activity activity, String name, AndroidTitleElement[] titleElements)
	{
		super(activity);
		this.activity = activity;
		this.name = name;
		this.titleElements = titleElements;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(name);
		// Touching outside the list cancels the dialog and opens nothing.
		setCanceledOnTouchOutside(true);
		setContentView(new PanelListView(activity, titleElements, this));
	}

	public void onListItemClick(ItemElement itemElement, int index)
	{
		// The dialog is dismissed before the title opens, so it does not stay over the new screen.
		dismiss();
		itemElement.open();
	}

	/**
	 * A title list has no buttons of its own; a button element is simply performed.
	 */
	public void onButtonClick(ButtonElement buttonElement)
	{
		dismiss();
		buttonElement.performAction();
	}

	/**
	 * A title list has no tabs, so there is nothing to follow when a tab changes.
	 */
	public void onPanelTabChanged(TabElement tabElement, int tabIndex)
	{
	}
}
