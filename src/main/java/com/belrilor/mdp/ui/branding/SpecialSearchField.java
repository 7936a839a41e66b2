/*
 * Describes one input of a special search, either free text or a choice list, tied to an Index.
 * searchInIndex turns the current input into a list of distinct topic ordinals. A selected choice
 * entry (selectedChoiceItemIndex >= 0) takes precedence over the text. Otherwise, prefix matches
 * from the index title are kept only when they belong to this index, and each match is extended by
 * scanning the following entries in batches of NUMBER_OF_INDEXENTRIES_LIMIT. Callers set the
 * search text or the selected choice first; the result is null when the index or the search string
 * is null.
 */
package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.IntVectorImpl;

public class SpecialSearchField
{

    public static final String CHOICE_ALL_SELECTION_TEXT = "ALL";
    
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_CHOICE = 2;
    
    String name;
    String sourceDocumentId;
    private String label;
    private int type;
    private Index index;
    private String indexName;
    private String searchString;
    private int selectedChoiceItemIndex;
 
    public SpecialSearchField(String name, int type, Index index)
    {
        this.name = name;
        this.type = type;
        this.index = index;
        // The index is dereferenced here, so a null index throws NullPointerException during
        // construction.
        indexName = index.getDisplayName();
        // -1 means no choice is selected, which makes searchInIndex use text matching.
        selectedChoiceItemIndex = -1;
    }
    
    public int getType()
    {
        return type;
    }

    /**
     * Returns a new one-element array holding only the ALL entry on each call.
     */
    public String[] getDefaultChoices()
    {
        String[] choices = new String[1];
        choices[0] = CHOICE_ALL_SELECTION_TEXT;
        return choices;
    }
    
    public void setSearchText(String text)
    {
        searchString = text;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getSearchText()
    {
        return searchString;
    }
    
    public Index getIndex()
    {
        return index;
    }


    /**
     * Uses the stored text, so it returns null when setSearchText was never called or was given
     * null.
     */
    public int[] searchInIndex()
    {
        
        return searchInIndex(searchString);

    }
    
    // collects the distinct topic ordinals of the selected choice entry,
    // or of all index entries whose display name starts with the search text
    public int[] searchInIndex(String search)
    {
   int[] intspecialSearchResult ;
    // Both the index and the search string must be non-null, even in choice mode, where the text
    // itself is otherwise ignored.
    if (index != null && search != null) {
        IntVectorImpl intresultVector = new IntVectorImpl();

        if (selectedChoiceItemIndex >= 0) {

            // The selected choice is used directly as an entry ordinal; it is not range-checked
            // here.
            IndexEntry indexEntry = index.getEntry(selectedChoiceItemIndex);
            int[] inttopicord = indexEntry.getTopicOrnials();
            int inttopicordLength = inttopicord.length;
            for (int k = 0; k < inttopicordLength; k++) {

                // The contains check keeps repeated ordinals within this entry out of the result.
                if (!intresultVector.contains(inttopicord[k])) {
                    intresultVector.addElement(inttopicord[k]);
                }


            }
        } else {

            // Prefix matches may come from other indexes, so each one is filtered by display name
            // below.
            LinkMatch[] resuSearch =
                    index.getTitle().matchingPrefix(search, indexName);

            if (resuSearch != null) {
                int searchLengh = resuSearch.length;
                for (int t = 0; t < searchLengh; t++) {

                    LinkMatch link = resuSearch[t];


                    if (index.getDisplayName().equals(link.getIndex().getDisplayName())) {
                        // Scanning starts at the matched entry and advances one ordinal for each
                        // entry that still matches.
                        int searchIndexEntryOrdinal = link.getOrdinal();
                        IndexEntry[] searchIndexEntrys = null;
                        // A new batch is fetched only when the previous batch matched all the way
                        // through (it is reset to null below) and entries remain. For example, if
                        // entries 5 to 9 match and entry 10 does not, i stops short of the batch
                        // length, the batch stays non-null and the loop ends; if every entry in
                        // the batch matches, the next batch starts at the following ordinal.
                        while (searchIndexEntrys == null
                                && searchIndexEntryOrdinal < index.getCount()) {
                            searchIndexEntrys = index.getEntries(searchIndexEntryOrdinal,
                                    searchIndexEntryOrdinal + NUMBER_OF_INDEXENTRIES_LIMIT);
                            int firstIndexEntryOrdinalMatch = searchIndexEntryOrdinal;
                            // i always starts at 0, because both ordinals are equal at this point.
                            int i = searchIndexEntryOrdinal - firstIndexEntryOrdinalMatch;
                            // Scanning stops at the first entry whose first search.length()
                            // characters do not compare equal to the search string.
                            while (i < searchIndexEntrys.length
                                    && searchIndexEntrys[i].compareDisplayName(search, search.length()) == 0) {

                                int[] intsearchIndexEntryTopicOrdinals = searchIndexEntrys[i].getTopicOrnials();
                                // Both arrays are sorted so that duplicates in the entry's
                                // ordinals become adjacent and the inner search can stop early;
                                // int_result is a sorted snapshot, while intresultVector keeps
                                // insertion order.
                                int[] int_result = intresultVector.toArray();
                                ArraysImpl.sort(intsearchIndexEntryTopicOrdinals, 0,
                                        intsearchIndexEntryTopicOrdinals.length);
                                ArraysImpl.sort(int_result, 0, int_result.length);


                                // lastTopicOrd skips repeated ordinals in the sorted entry array,
                                // and -1 works as a start value only because ordinals are assumed
                                // to be non-negative. For example, {3, 3, 7} against the results
                                // {3} finds the first 3, skips the second and adds 7.
                                int lastTopicOrd = -1;
                                int intsearchIndexEntryTopicOrdinalsLength = intsearchIndexEntryTopicOrdinals.length;
                                for (int k = 0; k < intsearchIndexEntryTopicOrdinalsLength; k++) {
                                    if (lastTopicOrd != intsearchIndexEntryTopicOrdinals[k]) {
                                        boolean foundDocOrdinal = false;
                                        int int_resultLength = int_result.length;
                                        for (int j = 0; j < int_resultLength; j++) {
                                            if (intsearchIndexEntryTopicOrdinals[k]
                                                    == int_result[j]) {
                                                foundDocOrdinal = true;

                                                // Setting j to the length ends the loop, the same
                                                // way a break would.
                                                j = int_resultLength;

                                            } else if (intsearchIndexEntryTopicOrdinals[k] < int_result[j]) {
                                                // sorted, so we are past the only possible match

                                                j = int_resultLength;
                                            }
                                        }

                                        if (!foundDocOrdinal) {
                                            intresultVector.addElement(
                                                    intsearchIndexEntryTopicOrdinals[k]);
                                        }
                                    }

                                    lastTopicOrd = intsearchIndexEntryTopicOrdinals[k];
                                }


                                i++;
                                searchIndexEntryOrdinal++;
                            }
                            // A batch used up entirely by matches is cleared, so the outer while
                            // fetches the next batch.
                            if (i == searchIndexEntrys.length) {
                                searchIndexEntrys = null;
                            }

                        }




                    }


                }

            }

        }
         // The result keeps the order in which ordinals were first added, not sorted order.
         intspecialSearchResult = new int[intresultVector.size()];
        int intresultVectorSize = intresultVector.size();
        int intResultCount = 0;
        int i;

        for (i = 0; i < intresultVectorSize; i++) {
            
            try {

                intspecialSearchResult[intResultCount] = intresultVector.elementAt(i);

                intResultCount++;

            } catch (Exception exc) {
            }

        }
        intresultVector.removeAllElements();
        

    }
    else
    intspecialSearchResult = null;

    return intspecialSearchResult;    
    }
    
    public int getSelectedChoiceItem()
    {
        return selectedChoiceItemIndex;
    }
    
    /**
     * Any value >= 0 switches searchInIndex to choice mode, and -1 switches back to text matching.
     */
    public void setSelectedChoiceItem(int ord)
    {
        selectedChoiceItemIndex = ord; 
    }
    
    /**
     * The number of entries asked of getEntries for each batch in searchInIndex.
     */
    private final int  NUMBER_OF_INDEXENTRIES_LIMIT = 20;

    /**
     * The constructor already dereferences the index, so this returns true for any instance built
     * by it.
     */
    public boolean hasValidIndex()
    {
        return (getIndex() != null);
    }
    
    public boolean isChoiceType()
    {
        return (getType() == TYPE_CHOICE);
    }
    
    public boolean isTextType()
    {
        return (getType() == TYPE_TEXT);
    }
}
