package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.IntHashtableImpl;
import com.belrilor.mdp.impl.IntVectorImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Internal utility class that extracts and coalesces interactions
 * (reference topics) in the reference and map topics of an
 * Actuate interactive drug document into an
 * {@link com.belrilor.mdp.art.InteractionEntry}.
 */
final class ActInteractionMap
	extends InteractionMap
{
	/**
	 * This flag in the map file format enables the extra sections after the interaction masks.
	 */
	private static final int ATTR_NEWMAP = 32768;

	protected ActIndex index;
	protected String fileName;
	protected ActTitle mapFile;


	/**
	 * Constructor.
	 */
	protected ActInteractionMap(ActIndex index, String fileName)
		throws IOException
	{
		this.index = index;
		this.fileName = fileName;
		// The map is opened as a title derived from the index's title.
		mapFile = new ActTitle((ActTitle)index.getTitle(), fileName);
	}

	protected void init(int init) {
		throw new RuntimeException(
			this.getClass() + ": Unexpected lazy initialization: " + init);
	}

	protected void unload() {
		index = null;
		fileName = null;
		mapFile = null;
	}

	public Index getIndex() {
		return (index);
	}

	public InteractionEntry[] getInteractionEntries(int[] ordinals) {
		Vector interactions = new Vector();
		getInteractionAndAdditiveEffectEntries( ordinals, interactions, null );

		ActInteractionEntry[] entries = new ActInteractionEntry[interactions.size()];
		interactions.copyInto(entries);

		return (entries);
	}

	public InteractionEntry[] getInteractionAndAdditiveEffectEntries(int[] ordinals) {
		Vector interactions = new Vector();
		Vector additiveEffects = new Vector();
		getInteractionAndAdditiveEffectEntries( ordinals, interactions, additiveEffects );

		ActInteractionEntry[] entries = new ActInteractionEntry[interactions.size() + additiveEffects.size()];
		interactions.copyInto(entries);
		for( int i=interactions.size(), j=0, n=entries.length; i < n; ++i, ++j) {
			entries[i] = (ActInteractionEntry)additiveEffects.elementAt(j);
		}

		return (entries);
	}

	public InteractionEntry[] getInteractionOrDrugToDrugEntries(int[] ordinals) {
		Vector interactions = new Vector();
		Vector additiveEffects = new Vector();
		getInteractionAndAdditiveEffectEntries( ordinals, interactions, additiveEffects );

		// Additive effects stand in only when no genuine interaction was found, and only the
		// source-side ones are kept.
		if( interactions.size() == 0 ) {
			for( int i=0, n=additiveEffects.size(); i < n; i++ ) {
				ActInteractionEntry entry = (ActInteractionEntry) additiveEffects.elementAt(i);
				if( entry.isSource() ) {
					interactions.addElement( entry );
				}
			}
		}

		ActInteractionEntry[] entries = new ActInteractionEntry[interactions.size()];
		interactions.copyInto(entries);

		return (entries);
	}

	public InteractingDrugEntry[] getInteractingEntries(int ordinal) {
		// get interactions on the source ordinal
		byte[] sourceBuffer = mapFile.getBinaryTopic(ordinal);

		// get all referenced ordinals
		IntVectorImpl ordVector = getInteractingOrdinals(sourceBuffer, new IntVectorImpl());
		// The array is taken before the source ordinal is added at 472, so the source is never
		// read as its own interactor.
		int[] ordinals = ordVector.toArray();
		int numInteractions = ordinals.length;
		// sort the referenced ordinals
		ArraysImpl.sort(ordinals, 0, numInteractions);

		// read all referenced topics, and get their index entries, which
		// will be used later to make InteractingDrugEntries
		byte[][] interactionBuffers = mapFile.getBinaryTopics(ordinals);
		IndexEntry[] indexEntries = index.getEntries(ordinals);

		// get the source's interactions
		Vector sourceInteractions = getInteractionEntries(sourceBuffer, new Vector(), ordinal);
		IntHashtableImpl interactingEntries = new IntHashtableImpl();
		ordVector.addElement(ordinal);
		// store the brand name entries being merged by ordinal...
		IntHashtableImpl brandNames = new IntHashtableImpl();
		// get all interactions from the referenced topics
		for (int i=0; i<numInteractions; ++i) {
			// get the destination's interactions
			Vector interactions = getInteractionEntries(interactionBuffers[i], new Vector(), ordinals[i]);
			// coalesce the interactions...
			ActInteractingDrugEntry interactingEntry = new ActInteractingDrugEntry(
				index, indexEntries[i],
				getInteractions(sourceInteractions, interactions, new Vector(), null));

			// coalesce (if necessary) the entries...
			addInteractingEntry(interactingEntry, interactingEntries);

			// check for brand names in the vector...
			getInteractingBrandNames(interactionBuffers[i], interactingEntry,
				interactingEntries, brandNames);
		}

		// remove the source ordinal...
		brandNames.remove(ordinal);

		// now incorporate the brand names using the same method
		numInteractions = brandNames.size();
		ordinals = new int[numInteractions];
		brandNames.keysToArray(ordinals);
		ArraysImpl.sort(ordinals, 0, numInteractions);
		// Brand-name copies were made without an index entry; each is given its own one here
		// before being returned.
		indexEntries = index.getEntries(ordinals);
		for (int i=0; i<numInteractions; ++i) {
			((ActInteractingDrugEntry)brandNames.get(ordinals[i])).setIndexEntry(indexEntries[i]);
		}

		// return all the interacting entries
		ActInteractingDrugEntry[] entries = new ActInteractingDrugEntry[
			interactingEntries.size() + brandNames.size()];
		int pos = 0;
		Enumeration e = interactingEntries.elements();
		while (e.hasMoreElements()) {
			entries[pos] = (ActInteractingDrugEntry)e.nextElement();
			++pos;
		}
		e = brandNames.elements();
		while (e.hasMoreElements()) {
			entries[pos] = (ActInteractingDrugEntry)e.nextElement();
			++pos;
		}
		// Entries from both tables are returned in ascending ordinal order.
		ArraysImpl.sort(entries, ActInteractingDrugEntry.getComparator());

		return (entries);
	}

	protected String getAttribute(String name, String defVal) {
		return (index.getAttribute(name, defVal));
	}

	//---------------------------------
	// Helpers...
	//---------------------------------

	private void getInteractionAndAdditiveEffectEntries(int[] ordinals, Vector interactions, Vector additiveEffects) {
		int len = ordinals.length;
		Vector[] references = new Vector[len];

		// sort the ordinals before reading their topics
		ArraysImpl.sort(ordinals, 0, ordinals.length);
		byte[][] buffers = mapFile.getBinaryTopics(ordinals);
		for (int i=0; i<len; ++i) {
			references[i] = getInteractionEntries(buffers[i], new Vector(), ordinals[i]);
		}

		boolean includeAll = includeAll();
		for (int i=0; i<len; ++i) {
			// look at all references
			for (int j=i+1; j<len; ++j) {
				if (includeAll) {
					int initSize = interactions.size();
					// unless there are no interactions...
					getInteractions(references[i], references[j], interactions, additiveEffects);
					// With includeAll, a pair that produced no genuine interaction still gets a
					// placeholder entry, so every pair appears in the result.
					if (initSize == interactions.size()) {
						interactions.addElement(
							new ActInteractionEntry(ordinals[i], ordinals[j], index));
					}
				} else {
					// add only *GENUINE* interactions
					getInteractions(references[i], references[j], interactions, additiveEffects);
				}
			}
		}
	}

	private Vector getInteractionEntries(int ordinal, Vector interactions, int sourceOrdinal) {
		// get the bit mask section
		return (getInteractionEntries(mapFile.getTopic(ordinal).getSection(0),
			interactions, sourceOrdinal));
	}

	/**
	 * Extracts bit masks from a byte buffer into an interaction entry vector.
	 */
	private Vector getInteractionEntries(byte[] buffer, Vector interactions, int sourceOrdinal) {

		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);

		try {
			// parse out the interactions...
			int irCount = dis.readUnsignedShort();
			for (int i=0; i<irCount; ++i) {
				ActInteractionEntry interaction =
					new ActInteractionEntry(index, dis.readInt(), sourceOrdinal);
				if (!interactions.contains(interaction)) {
					interactions.addElement(interaction);
				}
			}

			// if the map is new enough...
			if ((mapFile.getFormat() & ATTR_NEWMAP) == ATTR_NEWMAP) {
				// skip over the ingredient text identifiers...
				int idCount = dis.readUnsignedShort();
				// Ingredient text identifiers are 2 bytes each.
				dis.skipBytes(idCount*2);

				// parse out the topic interaction references...
				int refCount = dis.readUnsignedShort();
				for (int i=0; i<refCount; ++i) {
					// Each reference names another map topic whose section 0 is parsed into the
					// same vector, so its masks count as this source's.
					getInteractionEntries(dis.readUnsignedShort(), interactions, sourceOrdinal);
				}
			}
		} catch (IOException ioe) {
			System.out.println("ActInteractionMap.getInteractionEntries: " + ioe);
		}

		return (interactions);
	}

	private IntVectorImpl getInteractingOrdinals(int ordinal, IntVectorImpl references) {
		byte[] buffer = mapFile.getBinaryTopic(ordinal);
		return (getInteractingOrdinals(buffer, references));
	}

	private IntVectorImpl getInteractingOrdinals(byte[] buffer, IntVectorImpl references)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);

		try {
			// skip over interaction bit masks...
			int irCount = dis.readUnsignedShort();
			// Masks are 4 bytes each and are not needed for ordinals.
			dis.skipBytes(irCount*4);

			// parse out the interacting ordinals...
			int idCount = dis.readUnsignedShort();
			for (int i=0; i<idCount; ++i) {
				int idOrd = dis.readUnsignedShort();
				// The duplicate check keeps each interacting ordinal once, including those
				// gathered through referenced topics.
				if (!references.contains(idOrd)) {
					references.addElement(idOrd);
				}
			}

			// if the map is new enough...
			if ((mapFile.getFormat() & ATTR_NEWMAP) == ATTR_NEWMAP) {
				// parse out the topic interaction references...
				int refCount = dis.readUnsignedShort();
				for (int i=0; i<refCount; ++i) {
					getInteractingOrdinals(dis.readUnsignedShort(), references);
				}
			}
		} catch (IOException ioex) {
			System.out.println("ActInteractionMap.getInteractingOrdinals: " + ioex);
		}

		return (references);
	}

	private void addInteractingEntry(ActInteractingDrugEntry interactingEntry,
		IntHashtableImpl interactingEntries)
	{
		ActInteractingDrugEntry entry = (ActInteractingDrugEntry)
			interactingEntries.get(interactingEntry.getOrdinal());
		if (entry == null) {
			interactingEntries.put(interactingEntry.getOrdinal(), interactingEntry);

		} else {
			entry.add(interactingEntry);
		}
	}

	private void getInteractingBrandNames(byte[] buffer, ActInteractingDrugEntry template,
		IntHashtableImpl interactingEntries, IntHashtableImpl brandNames)
	{
		ActInteractingDrugEntry entry;

		// if the map is new enough...
		if ((mapFile.getFormat() & ATTR_NEWMAP) == ATTR_NEWMAP) {
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);

			try {
				// skip over interactions
				dis.skipBytes(dis.readUnsignedShort()*4);
				// skip over string-box references
				dis.skipBytes(dis.readUnsignedShort()*2);
				// skip over RTF references
				dis.skipBytes(dis.readUnsignedShort()*2);

				// get brand name ordinals
				int brandCount = dis.readUnsignedShort();
				for (int i=0; i<brandCount; ++i) {
					int brandOrd = dis.readUnsignedShort();

					// check if the referencing drug is already merged or
					// already marked as a brand name
					entry = (ActInteractingDrugEntry)interactingEntries.get(brandOrd);
					// A brand already present as an interacting drug or as an earlier brand is
					// merged into that entry, not duplicated.
					if (entry == null) {
						entry = (ActInteractingDrugEntry)brandNames.get(brandOrd);
					}

					if (entry == null) {
						brandNames.put(brandOrd, template.copyFor(brandOrd));
					} else {
						entry.addInteractionEntries(template.entryVector);
					}
				}
			} catch (IOException ioex) {
				System.out.println("ActInteractionMap.getInteractingOrdinals: " + ioex);
			}
		}
	}

	private Vector getInteractions(Vector sourceEntries, Vector destinationEntries, Vector interactions, Vector additiveEffects ) {
		ActInteractionEntry sourceEntry;
		ActInteractionEntry destinationEntry;
		// Only the first additive effect found in one call is recorded.
		boolean additive = true;

		for( int i=0, n=sourceEntries.size(); i < n; ++i ) {
			for( int j=0, jn=destinationEntries.size(); j < jn; ++j ) {
				sourceEntry = (ActInteractionEntry) sourceEntries.elementAt(i);
				destinationEntry = (ActInteractionEntry) destinationEntries.elementAt(j);

				// add this ordinal if source interacts with destination
				if( sourceEntry.getTopicOrdinal() == destinationEntry.getTopicOrdinal() ) {
					if( sourceEntry.isSource() != destinationEntry.isSource() ) {
						// destination always becomes the source ordinal
						ActInteractionEntry entry;
						if( sourceEntry.isSource() ) {
							// The copy keeps the destination side's mask and takes the source
							// side's ordinal as its destination.
							entry = destinationEntry.copyInteractionFor( sourceEntry.getSourceOrdinal() );
						} else {
							entry = sourceEntry.copyInteractionFor( destinationEntry.getSourceOrdinal() );
						}
						interactions.addElement( entry );
					}
					else if( sourceEntry.isSource() == destinationEntry.isSource() ) {
						// additive effect, added only once per call
						if( additiveEffects != null && additive ) {
							ActInteractionEntry entry;
							entry = sourceEntry.copyAdditiveEffectFor( destinationEntry.getSourceOrdinal() );
							additiveEffects.addElement( entry );
							additive = false;
						}
					}
				}
			}
		}

		return( interactions );
	}
}
