/*
 * Runs a prefix search across every title in the controller's title groups as a TimerTask.
 * Matching runs on the timer thread one title at a time, while showing progress, recording each
 * searched title and publishing its results are posted to the SearchActivity's UI thread. After
 * the last title, or at once if there are none, postSearch hides progress and adds a marker result
 * with no title when nothing matched. cancel sets a flag that stops the loop and makes batches
 * already posted drop their results.
 */
package com.belrilor.android.ui;

import android.util.Log;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;

import java.util.TimerTask;
import java.util.Vector;

class SmartSearchTask extends TimerTask {
	private SearchActivity searchActivity;
	private String searchTerm;
	private Vector searchedTitles;
	/**
	 * results becomes true once any batch is published; canceled is read on both the timer thread
	 * and the UI thread.
	 */
	private boolean results, canceled;
	
	public SmartSearchTask(SearchActivity searchActivity, String searchTerm){
		this.searchActivity = searchActivity;
		this.searchTerm = searchTerm;
		searchedTitles = new Vector();		 		
	}

	
	public void run() {
		/*
		 * Pre Search Stuff (Enable Progress Bar)
		 * */
		preSearch();
		
		/*
		 * Perform the Actual Search
		 * */		
		performSearch();						
	}
	
	private void preSearch() {
		/*
		 * Enable the Progress Bar, Prepare for search
		 * */
		searchActivity.runOnUiThread(new Runnable() {
			public void run() {
				searchActivity.showProgress(true);
			}
		});
	}
	
	
	public boolean cancel(){
		/*
		 * Disable the Progress Bar
		 * */
		searchActivity.runOnUiThread(new Runnable() {
			public void run() {
				searchActivity.showProgress(false);
			}
		});
		
		// The flag is set after the progress hide is posted; the return value is
		// TimerTask.cancel()'s.
		canceled = true;
		return super.cancel();
	}
	
	
	private void postSearch() {
		/*
		 * Disable the Progress Bar
		 * */
		searchActivity.runOnUiThread(new Runnable() {
			public void run() {
				searchActivity.showProgress(false);
				/*
				 * Add a 'dummy' search result object, which signifies no results returned
				 * */
				if(!results) {
					searchActivity.addSearchResult(new SmartSearchResult(null, 0, 0, null));
				}
			}
		});
	}
	
	
	private void performSearch() {
		try {
			final Vector titlesToSearch = getAllTitles();
			
			// Positions run from last to 0; because getAllTitles builds the list in reverse, group
			// 0, title 0 is searched first.
			int size = titlesToSearch.size()-1;
			
			for(int i=size; i>=0 && !canceled; i--) {
				final Title title = ((Title)titlesToSearch.elementAt(i));
				final int currentIteration = i;
				
				// An already searched title is skipped; if it sits at position 0, postSearch is
				// called directly so completion still happens.
				if(!searchedTitles.contains(title)) {
					final Vector partialSearchResults = getSearchResults(title, searchTerm);
					/*
					 * Record the searched title and its results on the UI Thread
					 * */
					searchActivity.runOnUiThread(new Runnable() {
						public void run() {
							if(!canceled) {
								searchedTitles.addElement(title);
								
								// Integer percentage: with 3 of 8 titles searched, 300 / 8 gives
								// 37.
								int currentProgress = (searchedTitles.size() * 100) / titlesToSearch.size();
								
								/*
								 * Publish the result on the UI Thread
								 * */
								if(partialSearchResults.size() > 0) {
									results = true;
									for(int resultIndex=0; resultIndex<partialSearchResults.size(); resultIndex++) {
										searchActivity.addSearchResult((SmartSearchResult)partialSearchResults.elementAt(resultIndex));
									}
								}
								
								// Completion is tied to index 0 being posted; if index 0 was
								// already searched, the loop calls postSearch instead.
								if(currentIteration == 0) {
									postSearch();
								}
							}							
						}
					});
				} else if(currentIteration == 0) {
					postSearch();
				}
			}
			
			// An empty title list makes size -1, so the loop never runs and postSearch adds the
			// no-results marker.
			if(size < 0) {
				postSearch();
			}
		}catch(Exception ex){
			// Exceptions are logged and not rethrown.
			Log.w("SearchActivity", "SmartSearchThread.performSearch(): ", ex);
		}
	}
	
	
	private Vector getAllTitles() {
		Controller controller = searchActivity.getController();
		
		Vector allTitles = new Vector();
		
		TitleGroup[] tGroups = controller.getTitleManager().getLinkGroups();
		
		// Built in reverse group and title order; performSearch walks it backwards, which restores
		// forward order.
		for(int i=tGroups.length-1; i>=0; i--) {
			Title[] titles = tGroups[i].getTitles();
			
			for(int j=titles.length-1; j>=0; j--) {
				allTitles.addElement(titles[j]);
			}
		}
		
		return allTitles;
	}
	
	
	private Vector getSearchResults(Title title, String searchKeyword){		
		LinkMatch[] linkMatches = title.matchingPrefix(searchKeyword);
			
		Vector partialSearchResult = new Vector();
		
		// A null result from matchingPrefix yields an empty Vector.
		if(linkMatches != null){
			int n = linkMatches.length;
			
			for(int i=0; i<n; i++){
				LinkMatch lm = linkMatches[i];
				Index index = lm.getIndex();
				int indexNo = title.getIndexPosition(index);
				int ordinal = lm.getOrdinal();
				IndexEntry entry = index.getEntry(ordinal);
				
				/*
				 * Entries Matching Text to be searched
				 * */
				do{					
					// The do-while always adds the matched entry, then each following entry while
					// compareDisplayName over the keyword's length returns 0; for example, a match
					// at ordinal 5 whose entries 6 and 7 also compare 0 but 8 does not gives
					// results 5, 6 and 7.
					partialSearchResult.addElement(new SmartSearchResult(title, indexNo, ordinal, entry));			
					ordinal ++;
					entry = index.getEntry(ordinal);
				}while(entry != null 
						&& (entry.compareDisplayName(searchKeyword, searchKeyword.length()) == 0));					
								
			}
		}
		
		return partialSearchResult;		
	}
}
