package com.belrilor.mdp.art;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.ui.branding.SpecialSearchElement;
import com.belrilor.mdp.ui.branding.SpecialSearchField;
import com.belrilor.mdp.util.InterruptableThread;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Combines several field searches into one result list: the intersection of all field results, cut
 * at a limit and sorted by topic name.
 */
public class SpecialSearch {

    // define the upper limit for the search result list.
    public static int UPPERLIMIT_LIST = 500;

    // the min number of items in the array that is splited into multiple threads.    
    private final int MIN_ARRAY_SIZE_FOR_MULITHREAD = 500;
    // the nubmer of threads running to find the matches between the baseArray and each resultArray
    private final int NUMBER_OF_THREADS = 10;

    SpecialSearchElement specialSearchElement;
    SpecialSearchListener specialSearchListener;
    Title title;

    InterruptableThread[] findMatchThreds;

    // this is result topic ordinals that is matched all criteria.
    // we add one more to UPPERLIMIT_LIST to verify if size exceed the threashold.
    Vector matchingOrdinals;
    /**
     * One more than the limit, so a result of exactly limit+1 items shows that the limit was
     * exceeded.
     */
    int maxReulsts = UPPERLIMIT_LIST + 1;

    // this is the resulting topic ordinals as our search result.
    int[] resultTopicOrdinals;
    // topic names in hashtable
    Hashtable topics;

    public SpecialSearch(SpecialSearchElement specialSearchElement, SpecialSearchListener specialSearchListener, Title title) {
        this.specialSearchElement = specialSearchElement;
        this.specialSearchListener = specialSearchListener;
        this.title = title;

        if (specialSearchElement.getResultMaxLimit() > 0) {
            UPPERLIMIT_LIST = specialSearchElement.getResultMaxLimit();
            maxReulsts = UPPERLIMIT_LIST + 1;
        }

        matchingOrdinals = new Vector();
    }

    public String getUpperLimitMessage() {
        if (specialSearchElement.getResultMaxMessage() != null) {
            return specialSearchElement.getResultMaxMessage();
        } else {
            return "Your search returned " + SpecialSearch.UPPERLIMIT_LIST + " or more results, but only the first " + SpecialSearch.UPPERLIMIT_LIST + " are displayed. Please refine your search.";
        }
    }

    /**
     * Runs the search on first use, but the search may finish on worker threads, so the results
     * can still be empty here.
     */
    public String getSearchResult(int i) {
        if (resultTopicOrdinals == null) {
            search();
        }
        String anEntry = null;
        if (resultTopicOrdinals.length > i) {
            String key = "" + resultTopicOrdinals[i];
            // Names are looked up by the ordinal written as a string, matching the keys made by
            // loadTopics.
            if (topics != null && topics.containsKey(key)) {
                anEntry = topics.get(key).toString();
            } else {
                anEntry = title.getTopic(resultTopicOrdinals[i]).getDisplayName();
            }
        }
        return anEntry;
    }

    /**
     * Fails when called before any search has run.
     */
    public int getResultOrdinal(int i) {
        if (resultTopicOrdinals.length > i) {
            return resultTopicOrdinals[i];
        } else {
            return -1;
        }
    }

    public Topic getSearchResultTopic(int i) {
        if (resultTopicOrdinals == null) {
            search();
        }
        if (resultTopicOrdinals.length > i) {
            return title.getTopic(resultTopicOrdinals[i]);
        } else {
            return null;
        }
    }

    // returns the position of the topic ordinal in the result list, or 0 if not found.
    public int getIndex(int ord) {
        // Returns 0 both for the first position and when the ordinal is not found.
        int index = 0;
        if (resultTopicOrdinals != null && resultTopicOrdinals.length > 0) {
            for (int i = 0, n = resultTopicOrdinals.length; i < n; i++) {
                if (resultTopicOrdinals[i] == ord) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public int getResultCount() {
        if (resultTopicOrdinals == null) {
            search();
        }
        return resultTopicOrdinals.length;
    }

    /**
     * Each worker's interrupt override reports its matches, so interrupting also pushes partial
     * results to the listener.
     */
    public void interrupt() {
        if (findMatchThreds != null) {
            for (int i = 0; i < findMatchThreds.length; i++) {
                if (findMatchThreds[i] != null && findMatchThreds[i].isAlive()) {
                    try {
                        findMatchThreds[i].interrupt();
                    } catch (Exception pe) {
                    }
                }
            }
        }
    }

    public boolean finishedSearch() {
        return (resultTopicOrdinals != null);
    }

    public boolean hasResultItems() {
        return (getResultCount() > 0);
    }

    public void resetSearchResult() {
        interrupt();
        resultTopicOrdinals = null;
        if (topics != null) {
            topics.clear();
            topics = null;
        }
    }

    /*
     * Runs every search field against the index and picks the result
     * with the fewest items as the base array. Each ordinal of the base
     * array is then looked up in all other result arrays; an ordinal
     * found in all of them is a hit.
     */
    private void search() {
        if (matchingOrdinals != null) {
            matchingOrdinals.removeAllElements();
            matchingOrdinals = null;
        }
        resultTopicOrdinals = null;

        int pos = 0;
        int max = 0;

        SpecialSearchField[] specialSearchField = specialSearchElement.getSpecialSearchFields();

        Vector results = new Vector();

        // remember the position of the result array with the fewest items.
        for (int i = 0; i < specialSearchField.length; i++) {
            int[] result = specialSearchField[i].searchInIndex();
            if (result != null) {
                results.addElement(result);
                // max 0 means no array has been seen yet, so the first non-null array is taken; a
                // later empty array can never replace it.
                if (max == 0) {
                    max = result.length;
                } else if (max > result.length) {
                    max = result.length;
                    pos = results.size() - 1;
                }
            }
        }
        // A field that returns null is left out and does not restrict the intersection.
        checkResults(results, pos);
    }

    private void checkResults(Vector results, int pos) {
        // An empty array is set first so the listener and getters never see null while worker
        // threads are still running.
        resultTopicOrdinals = new int[0];
        matchingOrdinals = new Vector();

        if (results.size() <= 0) {// notify the listener that there is no result
            specialSearchListener.searchCompleted(0);

        } else if (results.size() == 1) { // there is only one serach criteria. include it to result topic arraylist.                
            updateResult((int[]) ((int[]) results.firstElement()));
        } else {
            int[] baseResultArray = (int[]) ((int[]) results.elementAt(pos));
            results.removeElementAt(pos);

            // split the base array into multiple arrays for different threads.
            // each of the thread will be running at the same time to find the matches
            if (baseResultArray.length > MIN_ARRAY_SIZE_FOR_MULITHREAD) {

                findMatchThreds = new InterruptableThread[NUMBER_OF_THREADS];
                // Each thread gets a slice of the base array; the last one takes the remainder.
                // With 1000 items, nEach is 100 and the last slice runs from 901 to 999.
                int nEach = baseResultArray.length / NUMBER_OF_THREADS;

                int startOffset = 0;
                int endOffset = nEach;

                int i;
                for (i = 0; i < (NUMBER_OF_THREADS - 1); i++) {
                    findMatchThreds[i] = findMatches(baseResultArray, startOffset, endOffset, results);
                    findMatchThreds[i].start();

                    startOffset = endOffset + 1;
                    endOffset += nEach;
                }

                // the last one 
                findMatchThreds[i] = findMatches(baseResultArray, startOffset, baseResultArray.length - 1, results);
                findMatchThreds[i].start();
            } else {
                findMatchThreds = new InterruptableThread[1];
                findMatchThreds[0] = findMatches(baseResultArray, 0, baseResultArray.length - 1, results);
                findMatchThreds[0].start();
            }
        }
    }

    // we anly need the maximun UPPER_LIMIT items for the result list.
    public void updateResult(final int[] result) {
        // Keeps at most maxReulsts ordinals in input order until the sorted list replaces it.
        int n = result.length;
        if (n > maxReulsts) {
            n = maxReulsts;
        }
        resultTopicOrdinals = new int[n];

        int c = 0;
        for (int i = 0; i < n; i++, c++) {
            resultTopicOrdinals[c] = result[i];
        }

        specialSearchListener.updateResults(resultTopicOrdinals.length);

        // sort the topic names            
        findMatchThreds = new InterruptableThread[1];
        findMatchThreds[0] = new InterruptableThread() {

            public void run() {
                // The name sort runs on its own thread; its interrupt override tells the listener
                // the search is complete.
                int n = result.length;
                if (n > maxReulsts) {
                    n = maxReulsts;
                }
                Integer[] ordinals = new Integer[n];
                int i;
                for (i = 0; i < n; i++) {
                    ordinals[i] = new Integer(result[i]);
                }
                // loadTopics sorts the caller's array in place, which is why ordinals are copied
                // into a separate array first.
                loadTopics(result);

                ArraysImpl.sort(ordinals, new ComparatorImpl() {

                    public int compare(Object o1, Object o2) {
                        String s1 = getTopicName((Integer) o1);
                        String s2 = getTopicName((Integer) o2);
                        return WeightedStringComparator.getInstance().compare(s1, s2);
                    }
                });

                resultTopicOrdinals = new int[n];
                int c = 0;
                for (i = 0; i < ordinals.length; i++, c++) {
                    resultTopicOrdinals[c] = ordinals[i].intValue();
                    ordinals[i] = null;
                }
                interrupt();
            }

            public void interrupt() {
                super.interrupt();
                specialSearchListener.searchCompleted(resultTopicOrdinals.length);
            }
        };
        findMatchThreds[0].start();
    }

    // called by the thread which is finishing the process as well.
    public void updateResult(boolean needToUpdate, Integer[] result) {
        if (needToUpdate) {
            // convert from vector to int array
            int n = result.length;
            if (n > maxReulsts) {
                // discard the maxResult +1 item since we only need the max items
                // we use the maxReulsts + 1 to check whether there are more than maxReulsts items in the list.                
                n = maxReulsts;
            }
            resultTopicOrdinals = new int[n];

            int c = 0;
            for (int i = 0; i < n; i++, c++) {
                resultTopicOrdinals[c] = result[i].intValue();
                result[i] = null;
            }
            specialSearchListener.updateResults(resultTopicOrdinals.length);
        }

        checkProcessCompleted();
    }

    public void checkProcessCompleted() {
        int finsihCount = 0;
        for (int i = 0, n = findMatchThreds.length; i < n; i++) {
            // if a thread is not in a runnable state or it is in an interrupted state then it is finished too
            // we set the thread to null to get ready for garabage collection.
            if (findMatchThreds[i] == null || !findMatchThreds[i].isAlive() || findMatchThreds[i].isInterrupted()) {
                finsihCount++;
                findMatchThreds[i] = null;
            }
        }

        // Only the call that finds every thread done builds the final sorted list from the shared
        // matchingOrdinals.
        if (finsihCount == findMatchThreds.length) {
            // all threads have finished
            if (matchingOrdinals != null) {
                // discard any items more than maxResults
                while (matchingOrdinals.size() > maxReulsts) {
                    matchingOrdinals.removeElementAt(matchingOrdinals.size() - 1);
                }

                // convert from vector to int array
                Integer[] ordinals = new Integer[matchingOrdinals.size()];
                matchingOrdinals.copyInto(ordinals);
                matchingOrdinals.removeAllElements();
                // Clearing it stops later calls from building the list again.
                matchingOrdinals = null;

                resultTopicOrdinals = new int[ordinals.length];
                int c = 0;
                for (int i = 0; i < ordinals.length; i++, c++) {
                    resultTopicOrdinals[c] = ordinals[i].intValue();
                }

                // Sorting resultTopicOrdinals in place keeps it in step with the ordinals passed
                // to getTopicNames.
                loadTopics(resultTopicOrdinals);

                ArraysImpl.sort(ordinals, new ComparatorImpl() {

                    public int compare(Object o1, Object o2) {
                        String s1 = getTopicName((Integer) o1);
                        String s2 = getTopicName((Integer) o2);
                        return WeightedStringComparator.getInstance().compare(s1, s2);
                    }
                });

                c = 0;
                for (int i = 0; i < ordinals.length; i++, c++) {
                    resultTopicOrdinals[c] = ordinals[i].intValue();
                    ordinals[i] = null;
                }
            }

            specialSearchListener.searchCompleted(resultTopicOrdinals.length);
        }
    }

    /**
     * Sorts the given array in place by ordinal and maps each ordinal to the name at the same
     * position.
     */
    private void loadTopics(int[] ordinals) {
        ArraysImpl.sort(ordinals, 0, ordinals.length);
        String[] topicArray = title.getTopicNames(ordinals);
        if (topicArray != null) {
            if (topics != null) {
                topics.clear();
                topics = null;
            }
            topics = new Hashtable();
            for (int i = 0, n = topicArray.length; i < n; i++) {
                if (topicArray[i] != null) {
                    String key = "" + ordinals[i];
                    topics.put(key, topicArray[i]);
                } else {
                    System.out.println("XXX Error: Ordinal " + ordinals[i] + " NOT FOUND IN TOPIC NAMES LIST");
                }
            }
        }
    }

    /**
     * A missing ordinal is cached from the topic itself; if it is still unknown, "Z" is returned
     * so it sorts near the end.
     */
    private String getTopicName(Integer o) {
        String key = "" + o.intValue();
        if (topics != null && topics.containsKey(key) == true) {
            return topics.get(key).toString();
        } else {
            if (topics != null) {
                Topic topic = title.getTopic(o.intValue());
                if (topic != null) {
                    topics.put(key, topic.getDisplayName());
                    return topics.get(key).toString();
                }
            }
            System.out.println("XXX Error: Ordinal " + o.intValue() + " NOT DEFINED");
            return "Z";
        }
    }

    // creates a thread that collects the ordinals of baseResultArray[startOffset..endOffset]
    // found in every array of resultVector.
    private InterruptableThread findMatches(final int[] baseResultArray, final int startOffset, final int endOffset, final Vector resultVector) {
        InterruptableThread ret = new InterruptableThread() {

            // Matches found by this thread only, passed back through updateResult.
            Vector ordinals = new Vector();

            public void run() {
                // Threads share matchingOrdinals without locking, so the limit check is
                // approximate.
                for (int i = startOffset; i <= endOffset; i++) {
                    boolean foundInAll = true;
                    for (int j = 0; j < resultVector.size(); j++) {
                        // Once a lookup fails, the remaining arrays are not searched.
                        if (foundInAll) {
                            // if found match for the base array e.g. baseResultArray[i] in 
                            // all other result arraies from the searchInIndex, then we add
                            // it to the matchingOrdinals which will be used to store the final
                            // result.
                            foundInAll = searchInResult(baseResultArray[i], (int[]) ((int[]) resultVector.elementAt(j)));
                        }
                    }
                    // If a match has been found
                    // "&& matchingOrdinals.size() <= maxReulsts" is used
                    // to make sure that we only need the first maxReulsts + 1 items 
                    // from the search result for user's information.
                    if (matchingOrdinals != null && foundInAll && matchingOrdinals.size() <= maxReulsts) {
                        matchingOrdinals.addElement(new Integer(baseResultArray[i]));
                        ordinals.addElement(new Integer(baseResultArray[i]));
                    } else if (matchingOrdinals != null && matchingOrdinals.size() == maxReulsts) {
                        // we've got maxReulsts search result items now.
                        // we set the i to endOffset + 1 to skip looking for matches.
                        i = endOffset + 1;
                    }
                }
                interrupt();
            }

            public void interrupt() {
                super.interrupt();
                Integer[] result = new Integer[ordinals.size()];
                ordinals.copyInto(result);
                ordinals.removeAllElements();
                ordinals = null;
                updateResult((result.length > 0), result);
            }
        };

        return ret;
    }

    /**
     * Linear scan, since the result arrays are not assumed to be sorted.
     */
    private boolean searchInResult(int ord, int[] result) {
        for (int i = 0; i < result.length; i++) {
            // we find the match, then stop all search.
            if (ord == result[i]) {
                return true;
            }
        }
        return false;
    }
}
