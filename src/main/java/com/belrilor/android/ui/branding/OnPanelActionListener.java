package com.belrilor.android.ui.branding;

import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.TabElement;

/**
 * Receives the user's actions on the views a panel is built from: a button of a message or web
 * element, an entry of a panel list, and a change of the selected panel tab.
 */
public interface OnPanelActionListener
{
	public void onButtonClick(ButtonElement buttonElement);

	/**
	 * index is the clicked entry's position in the list.
	 */
	public void onListItemClick(ItemElement itemElement, int index);

	/**
	 * tabIndex is the position of the tab now selected.
	 */
	public void onPanelTabChanged(TabElement tabElement, int tabIndex);
}
