package com.belrilor.mdp.art;

/**
 * A drug of an interaction map index that interacts with a chosen drug: an index entry whose
 * references are the monographs of the interactions, with the range of their severity and
 * significance ratings.
 */
public abstract class InteractingDrugEntry extends IndexEntry {

	/** The highest and lowest severity of the interactions. */
	protected int highestSeverity;
	protected int lowestSeverity;

	/** The highest and lowest significance of the interactions. */
	protected int highestSignificance;
	protected int lowestSignificance;

	/**
	 * Returns the interactions of this drug with the chosen one.
	 */
	public abstract InteractionEntry[] getInteractionEntries();

	public int getHighestSeverity() {
		// The four rating bounds are filled in by the count init unit, so each getter loads it
		// first; reading the protected fields directly can see the default 0.
		checkInit(INIT_COUNT);
		return highestSeverity;
	}

	public int getLowestSeverity() {
		checkInit(INIT_COUNT);
		return lowestSeverity;
	}

	public int getHighestSignificance() {
		checkInit(INIT_COUNT);
		return highestSignificance;
	}

	public int getLowestSignificance() {
		checkInit(INIT_COUNT);
		return lowestSignificance;
	}
}
