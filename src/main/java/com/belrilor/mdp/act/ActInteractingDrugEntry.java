package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.impl.ComparatorImpl;

import java.util.Vector;

/**
 * Internal utility class that coalesces Actuate references and
 * <code>InteractingDrugEntry</code>s into complete
 * <code>InteractingDrugEntry</code> implementations for the
 * <code>InteractionEntries</code> of interest.
 */
final class ActInteractingDrugEntry
	extends InteractingDrugEntry
{
	protected ActIndexEntry indexEntry;
	protected Vector entryVector;		// of ActInteractionEntries, synched to entries via array index
	protected InteractionEntry[] entries;	// filled on-demand, not on instantiation

	/**
	 * Constructor.
	 *
	 * @param index		Parent index of this entry.
	 * @param iEntry       	Actuate drug entry.
	 * @param entries   	Actuate interaction entries.
	 */
	public ActInteractingDrugEntry(Index index,
		IndexEntry iEntry, Vector entries)
	{
		// The ordinal is taken from the index entry so equals() and the comparator can match this
		// entry against others for the same drug.
		this(iEntry.getOrdinal(), entries);
		this.index = index;
		indexEntry = (ActIndexEntry)iEntry;

		// set ivars
		displayName = iEntry.getDisplayName();

		// The index entry is known here, so it is marked done. setIndexEntry() does the same for
		// entries built with the package constructor.
		initDone(1);
	}

	/**
	 * Constructor.
	 */
	ActInteractingDrugEntry(int ordinal, Vector entries)
	{
		this.ordinal = ordinal;
		initDone(1048576);

		// set ivars
		lowestSeverity = Integer.MAX_VALUE;
		lowestSignificance = Integer.MAX_VALUE;

		// copy interaction entries, note that the array
		// will be unsynched with the vector at this point
		entryVector = new Vector();
		if (entries != null) {
			addInteractionEntries(entries);
		}
	}

	void setIndexEntry(IndexEntry iEntry) {
		// The entry must belong to the same ordinal. A mismatch throws rather than attaching
		// another drug's name.
		if (iEntry.getOrdinal() == ordinal) {
			indexEntry = (ActIndexEntry)iEntry;
			displayName = iEntry.getDisplayName();
			initDone(1);
		} else {
			throw new RuntimeException(
				"ActInteractingEntry.setIndexEntry: Index entries don't match ("
				+ iEntry.getOrdinal() + " vs. " + ordinal + ")");
		}
	}

	/**
	 * Returns <CODE>InteractionEntry</CODE>s that define this drug's
	 * <CODE>InteractingDrugEntry</CODE> references.
	 *
	 * @return Array of interaction entries.
	 */
	public InteractionEntry[] getInteractionEntries() {
		// The first call builds entries, references and the severity and significance bounds from
		// entryVector.
		checkInit(65536);
		return (entries);
	}

	//-------------------------------------
	// InteractingDrugEntry stuff...
	//-------------------------------------

	/**
	 * Initializes the index entry.
	 */
	protected void init(int init) {
		switch (init) {
			case 8:
			case 65536:	// client invocation
				// entries[i] and references[i] come from entryVector element i, so both arrays
				// stay index-aligned with the vector. indexEntry must already be set here.
				int len = entryVector.size();
				entries = new InteractionEntry[len];
				references = new Reference[len];
				for (int i=0; i<len; ++i) {
					ActInteractionEntry entry = (ActInteractionEntry)entryVector.elementAt(i);
					entries[i] = entry;
					references[i] = indexEntry.getTitle().createReference(
						entry.getTopicOrdinal(), null);

					// set ivars
					int severity = entry.getSeverity();
					int sig = entry.getSignificance();
					if (severity > highestSeverity) {
						highestSeverity = severity;
					}
					if (severity < lowestSeverity) {
						lowestSeverity = severity;
					}
					if (sig > highestSignificance) {
						highestSignificance = sig;
					}
					if (sig < lowestSignificance) {
						lowestSignificance = sig;
					}
				}
				break;
			default:
				throw new RuntimeException(
					this.getClass() + ": Unexpected lazy initialization: " + init);
		}
	}

	public void addInteractionEntries(Vector interactionEntries) {
		int jj = interactionEntries.size();
		for (int j=0; j<jj; ++j) {
			addInteractionEntry((ActInteractionEntry)interactionEntries.elementAt(j));
		}
	}

	private void addInteractionEntry(ActInteractionEntry entry) {
		// contains() uses ActInteractionEntry.equals, which compares bitMask and sourceOrdinal
		// only. Copies that differ just in destination or additive flag are therefore dropped as
		// duplicates.
		if (!entryVector.contains(entry)) {
			entryVector.addElement(entry);
		}
	}

	/**
	 * Faster copy for merged brand names...
	 */
	ActInteractingDrugEntry copyFor(int ordinal) {
		// The copy shares the same ActInteractionEntry objects rather than cloning them. Its own
		// index entry must be supplied later through setIndexEntry().
		ActInteractingDrugEntry copy = new ActInteractingDrugEntry(ordinal, null);
		copy.index = this.index;

		copy.lowestSeverity = this.lowestSeverity;
		copy.lowestSignificance = this.lowestSignificance;
		copy.highestSeverity = this.highestSeverity;
		copy.highestSignificance = this.highestSignificance;
		int count = entryVector.size();
		for (int i=0; i<count; ++i) {
			copy.entryVector.addElement(entryVector.elementAt(i));
		}

		return (copy);
	}

	protected void add(ActInteractingDrugEntry entry) {
		// Merging goes through the same duplicate check, so adding one entry twice changes
		// nothing.
		addInteractionEntries(entry.entryVector);
	}

	public boolean equals(Object obj) {
		// Two drug entries are equal when their ordinals match, whatever their interactions.
		return ( (obj instanceof ActInteractingDrugEntry)
			? ((ActInteractingDrugEntry)obj).ordinal == ordinal
			: super.equals(obj) );
	}

	//***********************************************************
	// Sort stuff...

	private static ActInteractingDrugEntryComparator instance =
		new ActInteractingDrugEntryComparator();

	/**
	 * Returns the comparator used to sort ActInteractingDrugEntries.
	 */
	public static ComparatorImpl getComparator() {
		return (instance);
	}

	/**
	 * Helper class to compare interacting drug entries by ordinal.
	 */
	private final static class ActInteractingDrugEntryComparator
		implements ComparatorImpl
	{
		public int compare(Object obj1, Object obj2) {
			// Ordering by subtraction gives ascending ordinal. Ordinals read from the map are
			// unsigned 16-bit, so the difference cannot overflow.
			return (((ActInteractingDrugEntry)obj1).getOrdinal()
				- ((ActInteractingDrugEntry)obj2).getOrdinal());
		}
	}
}
