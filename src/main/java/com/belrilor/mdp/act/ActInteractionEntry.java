/*
 * Holds one interaction read from a map topic as a packed integer mask; its bit fields give the
 * topic ordinal, the source or destination side, documentation, significance, severity and onset.
 * The second constructor pairs two drugs that have no genuine interaction. Topic, names and
 * reference are filled lazily in init, which finds the owning index again through the title by its
 * stored position.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.InteractionMap;

/**
 * Internal utility class that represents drug interactions in an
 * Actuate interaction map document.
 */
final class ActInteractionEntry
	extends InteractionEntry
{
	private boolean		additive;
	private ActTitle	title;
	private int		indexPosition;
	private int		sourceOrdinal;	// ordinal of referencing entry
	private int		destinationOrdinal;	// ordinal of topic's entry
	private int		bitMask;	// other various attributes

	/**
	 * Constructor that takes the bit mask as read from the map file.
	 */
	ActInteractionEntry(ActIndex index, int mask, int ordinal) {
		title = (ActTitle)index.getTitle();
		// The index is kept as a position in the title, so getInteractionMap and the lazy lookups
		// resolve it back through the title each time.
		indexPosition = title.getIndexPosition(index);
		bitMask = mask;
		sourceOrdinal = ordinal;
	}

	/**
	 * Constructor for a pair of entries without a genuine interaction.
	 */
	ActInteractionEntry(int sourceOrdinal, int destinationOrdinal,
		ActIndex index)
	{
		// prevent lazy stuff...
		this.title = (ActTitle)index.getTitle();
		indexPosition = title.getIndexPosition(index);
		this.sourceOrdinal = sourceOrdinal;
		this.destinationOrdinal = destinationOrdinal;
		// The mask stays zero here, so getTopicOrdinal returns 0 and isSource returns true for
		// this pairing entry.
		initDone(8454145);
	}

	public InteractionMap getInteractionMap() {
		return (title.getIndex(indexPosition).getInteractionMap());
	}

	//------------------------------------
	// InteractionEntry stuff...
	//------------------------------------

	protected int getSourceOrdinal() {
		return (sourceOrdinal);
	}

	public boolean isAdditiveEffect() {
		return (additive);
	}

	protected void init(int init)
	{
		switch (init) {
			case 1 :
			case 8388608 :
				topic = (ActTopic)title.getTopic(getTopicOrdinal());
				if (topic != null) {
					displayName = topic.getDisplayName();
				}
				initDone(8388609);
				break;
			case 16 :
				sourceName = title.getIndex(indexPosition).getEntry(sourceOrdinal).getDisplayName();
				break;
			case 32 :
				destinationName = title.getIndex(indexPosition).getEntry(destinationOrdinal).getDisplayName();
				break;
			case 65536 :
				reference = title.createReference(getTopicOrdinal(), null);
				initDone(65536);
				break;
			default :
				throw new RuntimeException(
					this.getClass() + ": Unexpected lazy initialization: " + init);
		}
	}

	public int getTopicOrdinal() {
		// The low 16 bits hold the topic ordinal; entries from two drugs that name the same topic
		// are matched on this value.
		return (bitMask & 0x00FFFF);
	}

	boolean isSource() {
		// Bit 20 clear marks the source side and bit 20 set marks the destination, so isSource and
		// isDestination always disagree.
		return ((bitMask & 0x100000) == 0);
	}

	boolean isDestination() {
		return ((bitMask & 0x100000) == 1048576);
	}

	public int getDocumentation() {
		// Bits 18-19 move to result bits 3-4 and bits 21-23 move to bits 0-2, giving a value from
		// 0 to 31.
		return ( ((bitMask & 0x0C0000) >>> 15)
			| ((bitMask & 0xE00000) >>> 21) );
	}

	public int getSignificance() {
		// Bits 24-26, giving 0 to 7.
		return ((bitMask & 0x7000000) >>> 24);
	}

	public int getSeverity() {
		// Unsigned shifts keep the high fields non-negative: severity is bits 27-28 (0 to 3) and
		// onset is bits 29-31 (0 to 7).
		return ((bitMask & 0x18000000) >>> 27);
	}

	public int getOnset() {
		return ((bitMask & 0xE0000000) >>> 29);
	}

	//------------------------------------
	// Coalescing interaction entries...
	//------------------------------------

	protected ActInteractionEntry copyInteractionFor(int destinationOrdinal) {
		ActInteractionEntry copy = new ActInteractionEntry(
			(ActIndex)title.getIndex(indexPosition), bitMask, sourceOrdinal);
		copy.destinationOrdinal = destinationOrdinal;

		return (copy);
	}

	protected ActInteractionEntry copyAdditiveEffectFor(int destinationOrdinal) {
		ActInteractionEntry copy = new ActInteractionEntry(
			(ActIndex)title.getIndex(indexPosition), bitMask, sourceOrdinal);
		copy.destinationOrdinal = destinationOrdinal;
		copy.additive = true;

		return (copy);
	}

	public boolean equals(Object obj) {
		boolean equals;

		if (obj instanceof ActInteractionEntry) {
			ActInteractionEntry entry = (ActInteractionEntry)obj;
			// Only the mask and the source ordinal are compared, so copies made for different
			// destinations, or an additive copy, equal the entry they came from; the contains
			// checks used to drop duplicates rely on this.
			equals = ( this.bitMask == entry.bitMask
				&& this.sourceOrdinal == entry.sourceOrdinal );
		} else {
			equals = super.equals(obj);
		}

		return (equals);
	}
}
