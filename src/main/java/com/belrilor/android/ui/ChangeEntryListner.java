package com.belrilor.android.ui;

/**
 * Told when the stored entries behind a list have changed, so the list can reload them.
 */
public interface ChangeEntryListner
{
	/**
	 * Implementations reload their list from the stored entries here.
	 */
	public void OnChangeEntry();
}
