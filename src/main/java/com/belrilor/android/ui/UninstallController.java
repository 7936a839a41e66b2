package com.belrilor.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.belrilor.android.ui.home.UnistallTitleImageListItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.tracking.TrackResource;
import com.belrilor.mdp.ui.AbstractDrmManager;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * UninstallController class provides functionalities needed to
 * display titles and perform uninstall of resources. 
 *
 * */
public class UninstallController
{

	private Controller controller;
	private boolean uninstalledSelf = false;
	private String sourceDocId;
	private String[] documentIds;
	private Vector<Integer> groupedDocIdRepresent;
	private Activity context;
	private boolean changed = false;
	private String groupingTitleDocumentId;
	private boolean showList;
		
	/**
	 * UninstallController constructor with an explicit activity
	 * @param context Current Activity
	 * @param sourceDocId Id of the title currently active
	 * @param documentIds List of document ids
	 * @param showList show the list or perform uninstall the resources
	 */
	public UninstallController(Activity context, String sourceDocId, String[] documentIds, boolean showList)
	{
		this.context = context;
		controller = Controller.getController();
		this.sourceDocId = sourceDocId;
		this.documentIds = documentIds;
		this.showList = showList;
		// Both constructors create groupedDocIdRepresent, which createUninstallTitleItems
		// adds entries to.
		this.groupedDocIdRepresent = new Vector<Integer>();
	}
	
	/**
	 * UninstallController constructor that uses the active activity as context
	 * @param sourceDocId Id of the Title currently active
	 * @param documentIds List of document ids
	 * @param showList show the list or perform uninstall the resources
	 */
	public UninstallController(String sourceDocId, String[] documentIds, boolean showList)
	{
		controller = Controller.getController();
		this.sourceDocId = sourceDocId;
		this.documentIds = documentIds;
		this.showList = showList;
		context = controller.getActiveActivity();
		this.groupedDocIdRepresent = new Vector<Integer>();
	}
	
	/**
	 * Set the flag depending upon the self uninstalled
	 * @param uninstalledSelf true if uninstalled self else false
	 */
	public void setUninstalledSelf(boolean uninstalledSelf)
	{
		this.uninstalledSelf = uninstalledSelf;
	}
	
	/**
	 * getTitles() returns the list of all titles
	 * @return titles
	 * 		   returns all titles list that needs to
	 * 		   be displayed in the UninstallResourcesActivity
	 */
	
	private Title[] getTitles()
	{
		Title[] titles; 
		TitleManager titleManager = controller.getTitleManager();
		// With no explicit ids, every title is listed except the med alert title.
		if (documentIds == null)
		{
			titles = titleManager.getTitles();
			Title title = controller.getNativeMedAlertManager().getMedAlertTitle();
			if (title != null)
				titles = removeTitle(titles, title);
		}
		else 
			titles = titleManager.getTitles(documentIds);
		
		/*
		 * Now remove all the items that are being "hidden" i.e. they are being
		 * used "read-only" for another product behind the scenes
		 */
		ApplicationState appState = controller.getApplicationState();
		Vector<Integer>  titlesToRemove = new Vector<Integer>();
		if (titles != null)
		{
			int noOfTitles = titles.length;
			for (int i=0; i < noOfTitles; i++)
			{
				Title title = titles[i];
				String documentId =  title.getDocumentId();
				// Without a grouping title, any hidden title is dropped; with one, only titles
				// hidden by that grouping title are kept.
				if (groupingTitleDocumentId == null)
				{
					if (appState.containsKey(documentId, "/Controller/HideTitlesHidden"))
						titlesToRemove.addElement(new Integer(i));
				}
				else
				{
					String tmp = appState.getStringValue(documentId, "/Controller/HideTitlesHidden");
					if (!groupingTitleDocumentId.equals(tmp))
						titlesToRemove.addElement(new Integer(i));
				}
			}
			
			int size = titlesToRemove.size();
			// Indices are removed from highest to lowest so earlier removals don't shift the ones
			// still pending.
			for (int i = size - 1; i >= 0; --i)
				titles = removeTitleAt(titles, (Integer)titlesToRemove.elementAt(i));
		}
		return titles;	
	}

	/**
	 * To remove specific Title from the list of titles
	 * @param titles to select the Titles need to be displayed
	 * @param keyTitle specifies the key to be removed
	 * @return Titles array
	 */
	private Title[] removeTitle(Title[] titles, Title keyTitle)
	{
		Vector<Title> titleVector = convertToTitleVector(titles);
		Enumeration<Title> elements = titleVector.elements();
		int index = -1;
		while (elements.hasMoreElements())
	 	{
			Title title = elements.nextElement();
			// Matching is by document id, not object identity; only the first match is removed.
			if (title.getDocumentId().equals(keyTitle.getDocumentId()))
			{
				index = titleVector.indexOf(title);
				break;
			}
		}
		if (index >= 0)
			titleVector.removeElementAt(index);
		
		Title[] arrayOfTitles = new Title[titleVector.size()];
		titleVector.toArray(arrayOfTitles);
		return arrayOfTitles;
	}
	
	/**
	 * Removes the packaged group for the selected title
	 * @param title
	 */
	public void removePackagedGroup(Title title)
	{
	
		TitleManager titleManager = controller.getTitleManager();
		AbstractDrmManager drmManager = controller.getDrmManager();
		ApplicationState appState = controller.getApplicationState();
		
		String title_docid = title.getDocumentId();
		Vector<String> hiddenTitles = titleManager.getHideTitleList(title_docid);
		
		String unlockCodeStr = appState.getStringValue(title_docid, "/Controller/UnlockCode");
		//remove application whose unlock code is same as title unlock code
		while (unlockCodeStr != null)
		{
			// Keep only the hidden titles that are still hidden by this title
			int size = hiddenTitles.size();
			// Runs backwards so removals don't skip elements.
			for (int i=size-1; i>=0; i--)
			{	
				String docId = hiddenTitles.elementAt(i);
				String document_id = appState.getStringValue(docId, "/Controller/HideTitlesHidden");
				if (!title_docid.equals(document_id))
					hiddenTitles.removeElementAt(i);	
			}
			UnlockCode unlockCode = new UnlockCode(unlockCodeStr);
			if (drmManager != null)
			{
				drmManager.removeUnlockCode(unlockCode);
				drmManager.checkDRM(title, false, true);
			}
			// The code is re-read because checkDRM may have replaced or cleared it.
			unlockCodeStr = appState.getStringValue(title_docid, "/Controller/UnlockCode");
		}
		
		// Don't unregister hidden items that are still in use
		int size = hiddenTitles.size();
		for (int i=0; i<size; i++)
		{
			String docId = hiddenTitles.elementAt(i);
			Title theTitle = titleManager.getTitle(docId);
			// A hidden title is unregistered only if it stays locked once its own unlock code is
			// gone, so titles still unlocked another way are kept.
			appState.removeKey(docId, "/Controller/UnlockCode");
			appState.save();
			if (theTitle != null)
			{
				// drmManager is used here without the null check that the loop above applies.
				drmManager.checkDRM(theTitle, false, true);
				if (!theTitle.isUnlocked())
				{
					TrackResource.uninstalled(theTitle, TrackResource.INSTALLTYPE_GROUP_DELETE, unlockCodeStr);
					controller.unregisterProduct(docId);
				}
			}
		}
	}
	
	/**
	 * @param titles to remove the Titles
	 * @param key to select the Titles need to be removed
	 * @return Titles array
	 */
	private Title[] removeTitleAt(Title[] titles, Integer key)
	{
		Vector<Title> titleVector = convertToTitleVector(titles);
		// key is unboxed to an int index, which selects removeElementAt rather than removing an
		// element equal to it.
		titleVector.removeElementAt(key);
		Title[] arrayofTitles = new Title[titleVector.size()];
		titleVector.toArray(arrayofTitles);
		return arrayofTitles;
	}
	
	/**
	 * @param titles to convert the Titles to Vector of Titles
	 * @return Vector<Titles>
	 */
	public static Vector<Title> convertToTitleVector(Title[] titles)
	{
		// Arrays.asList throws on a null array; callers pass non-null arrays.
		List<Title>  titleList = Arrays.asList(titles);
		Vector<Title> titleElemenents = new Vector<Title>(titleList);
		return titleElemenents;
	}
	
	/**
	 * @return array of UnistallTitleImageListItem, or null if there is nothing to uninstall
	 */
	public UnistallTitleImageListItem[] createUninstallTitleItems()
	{
		UnistallTitleImageListItem[] listArray = null;
		AbstractDrmManager drmManager = controller.getDrmManager();
		drmManager.checkHiddenTitles();
		Title[] titles = getTitles();

		final Runnable actionOnOk = new Runnable()
		{
			public void run()
			{
				context.finish();
			}
		};
		// On an empty list the user is alerted and the hosting activity is closed once they
		// confirm.
		if (titles == null || titles.length == 0)
		{
			controller.alert("No resources to uninstall.", actionOnOk);
		}
		else
		{
			listArray = new UnistallTitleImageListItem[titles.length];
			for(int n = 0; n < titles.length; n++)
			{
				Title title = titles[n];
				boolean packagedGroup = false;
	            String temp = "packagedGroup";
	            String tmp = title.getConfigurationAttribute(temp);
				if (tmp != null && TypeConversions.stringToBoolean(tmp))
					packagedGroup = true;

				ApplicationState appState = controller.getApplicationState();
				String unlockCode = appState.getStringValue(title.getDocumentId(), "/Controller/UnlockCode");
				// An unlock code registered for this title means it may be hiding other titles.
				if ((unlockCode != null) && (!packagedGroup))
				{
					// There are titles associated with this one, ask them!
					TitleManager tm = controller.getTitleManager();
					Vector<String> hiddenTitles = tm.getHideTitleList(title.getDocumentId());
					int size = hiddenTitles.size();
					for (int i = 0; i < size; i++)
					{
						String tmpStr = appState.getStringValue((String)hiddenTitles.elementAt(i), "/Controller/HideTitlesHidden");
						if (title.getDocumentId().equals(tmpStr))
						{
							// Stores the list position n, not a document id.
							groupedDocIdRepresent.addElement(new Integer(n));
							break;
						}
					}
				}

				listArray[n] = new UnistallTitleImageListItem( null, context.getResources().getDrawable(R.drawable.tools_uninstall), null, title.getDisplayName(), title);
			}
		}
		return listArray;	
	}
	
	/**
	 * uninstallAction() either opens the list of resources to uninstall
	 * or uninstalls the given resources while showing a busy indicator,
	 * then calls performSync to report completion
	 */
	public void uninstallAction()
	{
		Title[] titles = getTitles();
		Activity activeActivity;
		if ((titles == null) || (titles.length == 0))
		{
			controller.alert("No resources to uninstall.", null);
		}
		else
		{ 
			activeActivity = controller.getActiveActivity();
			// Showing the list only hands the same arguments to UninstallResourcesActivity; the
			// actual deletion happens there.
			if( showList && activeActivity != null) {
				Intent intent = new Intent(controller.getActiveActivity(),  UninstallResourcesActivity.class);
				intent.putExtra("UNINSTALL_DOCIDS", documentIds);
				intent.putExtra("UNINSTALL_SHOWLIST", showList);
				intent.putExtra("UNINSTALL_SOURCEDOCID", sourceDocId);
				activeActivity.startActivity(intent);
			} else {	
					controller.showBusy(context, "Uninstalling resources...", new  Runnable()
					{
						public void run()
						{
							// documentIds must be non-null on this path; getTitles tolerates null,
							// but this loop would fail on it.
							int count = documentIds.length;	
							AbstractDrmManager drmManager = controller.getDrmManager();
							for (int n = 0; n < count; n++)
							{
								String docId = documentIds[n];
								TitleManager titleManager = controller.getTitleManager();
								Title title = titleManager.getTitle(docId);
								if (title != null){
									deleteTitle(title, false);
								}
								// Set even when the title is missing, so a completion notice is
								// still shown.
								changed = true;
							}
							drmManager.checkHiddenTitles();
							performSync();
						}
					});	
			}
		}
	}
	
	/** Shows a notification that the uninstall is completed
	 *  and if requested to self-uninstall, it closes the activity
	 */	
	private void performSync()
	{
		// With the list shown, a completion notice appears only when the source title removed
		// itself; otherwise it appears after any change.
		if (changed && ((showList && uninstalledSelf) || !showList))
		{
			VoucherManager voucherManager = controller.getVoucherManager();
			HomeActivity homeActivity = controller.getHomeActivity();
			Activity  activeActivity = controller.getActiveActivity();
			final Runnable action = new Runnable()
			{
				public void run()
				{
					if (uninstalledSelf)
					{
						if (activeActivity != null)
							activeActivity.finish();
						if ((voucherManager != null) && voucherManager.isBranding())
						{
							if (homeActivity != null)
								homeActivity.finish();
							// With branding on, removing the source title ends the whole process
							// after closing the home screen.
							System.exit(0);
						}
					}
				}
			};
			// performSync runs on the busy worker, so the alert is posted to the UI thread.
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					controller.alert("Uninstall is completed.", action);
				}
			});
	    }
	}
	
	/**
	 * Delete the selected Title
	 * @param title
	 * 		Selected title to be deleted
	 * @param  uiInteraction
	 * 		Based on its value the UI will interact 
	 */
	public void deleteTitle( final Title title, final boolean uiInteraction)
	{ 
		TitleManager titleManager = controller.getTitleManager();
		String title_docid = title.getDocumentId();
		Vector<String> hidingTitles = titleManager.getHidingTitleList(title_docid);
		// A title hidden by more than one other title is shared and is not deleted; the user is
		// told which titles refer to it.
		if (hidingTitles.size() > 1)
		{
			int n;
			StringBuffer titlesBuilder = new StringBuffer();
			for ( n = 0; n < hidingTitles.size(); n++)
			{
				String docId = hidingTitles.elementAt(n);
				Title theTitle = titleManager.getTitle(docId);
				if (theTitle != null)
				{
					titlesBuilder.append(theTitle.getDisplayName());
					// The separator is skipped after the last index, but a missing title in
					// between can still leave a trailing comma.
					if (n < hidingTitles.size() - 1)
						titlesBuilder.append(", ");
				}
			}
			String titlesList = titlesBuilder.toString();
			final String msg = "This shared resource is referred from " + titlesList + ". To delete this resource, you must remove those resources.";

			final Runnable actionOnOk = new Runnable()
			{
				public void run()
				{
					reloadView(uiInteraction);
				}
			};
			context.runOnUiThread(new Runnable()
			{	
				public void run(){
					controller.alert(msg, actionOnOk);
				}
			});
		}
		else
		{
				boolean packagedGroup = false;
				String temp = "packagedGroup";
				String tmp = title.getConfigurationAttribute(temp);
				if (tmp != null && TypeConversions.stringToBoolean(tmp))
					packagedGroup = true;
				
				ApplicationState appState = controller.getApplicationState();
				String unlockCodeStr = appState.getStringValue(title_docid, "/Controller/UnlockCode");
				if (packagedGroup)
				{
					TrackResource.uninstalled(title, TrackResource.INSTALLTYPE_GROUP_DELETE, unlockCodeStr);
				}
				else{
					TrackResource.uninstalled(title, TrackResource.INSTALLTYPE_EXPLICIT_DELETE, unlockCodeStr);
					
				}
									
				// Packaged-group members must be handled before the group itself is unregistered.
				if (packagedGroup)
				  removePackagedGroup(title);
				
				// Deleting the title the user came from marks a self-uninstall, which performSync
				// uses to close the screens.
				if (title_docid.equals(sourceDocId)){
					setUninstalledSelf(true);
				}
				controller.unregisterProduct(title_docid);
                context.runOnUiThread(new Runnable()
				{	 			
					public void run(){
						reloadView(uiInteraction);
					}
                 });
		}
	}
	/**
	 * reload the view based on the deletion of the resources
	 * @param uiInteraction
	 * 		Based on its value the UI will interact 
	 */
	 void reloadView( boolean uiInteraction){
	
		// Only the uninstall list screen reloads, and only when the deletion came from UI
		// interaction.
		if (uiInteraction && (context instanceof UninstallResourcesActivity))
			  ((UninstallResourcesActivity)context).reloadView();
				
	}
	
}
