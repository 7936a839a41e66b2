package com.belrilor.mdp.art;

/**
 * The group that collects the CME titles (group name TitleManager.CME_STAT), so that all CME
 * interaction is gathered together. Its CMETitle is the CME view of the whole collection.
 */
class CMETitleGroup extends TitleGroup {

	/** The CME view of the titles in this group. */
	private CMETitle cmeTitle;

	CMETitleGroup() {
		super(TitleManager.CME_STAT);
		// Created once and bound to this group, so getCMETitle always returns this same instance
		// for the life of the group.
		cmeTitle = new CMETitle(this);
	}

	/**
	 * Returns the CME view of the titles in this group.
	 */
	CMETitle getCMETitle() {
		return cmeTitle;
	}

	/**
	 * The group counts as installed once a CME title has joined it.
	 */
	public boolean isInstalled() {
		return getCount() > 0;
	}
}
