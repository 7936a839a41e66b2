package com.belrilor.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.android.ui.home.MedAlertListItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.medalerts.MedAlertItem;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.medalerts.NativeMedAlertSorter;
import com.belrilor.mdp.util.ApplicationState;

import java.util.Vector;

/**
 * Shows MedAlert items grouped into folder sections, switchable between unread-only and all
 * alerts; clicks open the alert and link it to its neighbours for next/previous navigation.
 */
public class MedAlertWidgetView extends LinearLayout implements AdapterView.OnItemClickListener
{
    private  MedAlertSectionListAdapter medAlertSectionAdapter;
    private Vector<Vector<MedAlertItem>> medAlerts;
    private NativeMedAlertManager nativeMedAlertManager;
    private Button unReadButton;
    private Button showAllButton;
    private LinearLayout titleLayout;
    private ListView nativeMedAlertList;
    private ApplicationState applicationState;
    private ProgressBar mAlertSpinnerView;
    private  TextView infoTextView;
    private Controller controller;
    private Title medAlertTitle;
    final int VIEW_MODE_UNREAD = 0;
    final int VIEW_MODE_ALL = 1;
    /**
     * Starts in unread mode; initMedAlertView switches to all when the unread list comes up empty.
     */
    private int view_mode = VIEW_MODE_UNREAD;
	/**
	 * Last clicked list position, restored by reloadAlerts; -1 until an item is clicked.
	 */
	private int scrollPosition = -1;

	public MedAlertWidgetView(Context context)
    {
        this(context,null);
    }
	
	public MedAlertWidgetView(Context context,AttributeSet attrs)
    {
		super(context,attrs);
    }
	
	/**
	 * Views are looked up here rather than in the constructor because children exist only after
	 * inflation.
	 */
	protected void onFinishInflate()
	{
		super.onFinishInflate();
        LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btn_layout);
        unReadButton = (Button)btnLayout.findViewById(R.id.unread);
        showAllButton = (Button)btnLayout.findViewById(R.id.showall);
        titleLayout = (LinearLayout)findViewById(R.id.title_layout);
		Button refreshButton = (Button)btnLayout.findViewById(R.id.refresh);
		Button editButton = (Button)btnLayout.findViewById(R.id.edit);
		// This widget offers no refresh or edit, so those shared layout buttons are hidden.
		refreshButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);
		
        nativeMedAlertList = (ListView)findViewById(R.id.med_list);
        mAlertSpinnerView = (ProgressBar) findViewById(R.id.medalert_activity_spinner);
        infoTextView = (TextView) findViewById(R.id.nulllistinfo);
        unReadButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                onUnReadButtonClick();
            }
        });
        showAllButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                onReadButtonClick();
            }
        });
        nativeMedAlertList.setOnItemClickListener(this);
        controller = Controller.getController();
        nativeMedAlertManager =controller.getNativeMedAlertManager();
        applicationState = controller.getApplicationState();
        // The spinner is shown last, so whatever displayUserValidationMessages loaded is hidden
        // again until reloadAlerts or loadViewContent runs.
        setUnreadButtonSelected();
        displayUserValidationMessages();
        showLoading(true);
	}
	
	
	
	
	
    private void setShowAllButtonSelected()
    {
        unReadButton.setBackgroundResource(R.drawable.btnunreadldeacitve);
        showAllButton.setBackgroundResource(R.drawable.btnshowallactive);
    }

    private void setUnreadButtonSelected()
    {
        unReadButton.setBackgroundResource(R.drawable.btnunreadlacitve);
        showAllButton.setBackgroundResource(R.drawable.btnshowalldeactive);
    }

    /**
     * Reloads only when the mode actually changes, so repeated taps do no work.
     */
    private void onUnReadButtonClick()
    {
        if (view_mode != VIEW_MODE_UNREAD)
        {
            view_mode = VIEW_MODE_UNREAD;
            loadViewContent();
            setUnreadButtonSelected();
        }
    }

    private void onReadButtonClick()
    {
        if (view_mode != VIEW_MODE_ALL)
        {
            view_mode = VIEW_MODE_ALL;
            loadViewContent();
            setShowAllButtonSelected();
        }
    }
    /**
     * Rebuilds both the section adapter and medAlerts from scratch; skipped while the manager is
     * updating or the user is not valid, leaving the previous content in place.
     */
    public void  loadViewContent()
    {
        if(nativeMedAlertManager==null || !nativeMedAlertManager.isUpdating())
        {
            if(!isUserInValidForMedAlert())
            {
                reInitMedAlertView();
                NativeMedAlertManager baseManager = controller.getNativeMedAlertManager();
                int foldId = -1;
                // Walks folder ids from 8 down to -1, ten folders in all, so sections appear in
                // that order.
                for (int i = 8; i >= foldId; i--)
                {
                    if (view_mode == VIEW_MODE_ALL)
                    {  // Show all
                        setShowAllButtonSelected();
                        Vector<MedAlertItem> alert = baseManager.getAllAlertsFolder(i, null,false);
                        // Every folder is appended, even null or empty ones, so medAlerts index i
                        // maps to folder 8 - i and mapNextPrevMedAlerts sees every folder.
                        medAlerts.addElement(alert);
                        // Only non-empty folders become sections, so the adapter count is zero
                        // when no folder has alerts.
                        if (alert != null && alert.size() > 0)
                        {
                            medAlertSectionAdapter.addSection(NativeMedAlertSorter.getFolderName(i), new MedAlertListAdapter(getContext(), getImageListItems(alert,false),getResources().getColor(R.color.novotextblue), getResources().getColor(R.color.dimgrey)));
                        }
                    }
                    else
                    {     // Show unread
                        setUnreadButtonSelected();
                        Vector<MedAlertItem> alert = baseManager.getUnreadAlertsFolder(i, null,false);
                        medAlerts.addElement(alert);
                        if (alert != null && alert.size() > 0)
                        {
                            medAlertSectionAdapter.addSection(NativeMedAlertSorter.getFolderName(i), new MedAlertListAdapter(getContext(), getImageListItems(alert,false),getResources().getColor(R.color.novotextblue), getResources().getColor(R.color.dimgrey)));
                        }
                    }
                }
                nativeMedAlertList.setAdapter(medAlertSectionAdapter);
                showLoading(false);
                displayListValidation();
            }
        }
    }
    public void reInitMedAlertView()
    {
        medAlertSectionAdapter = new MedAlertSectionListAdapter(getContext());
        medAlerts = new Vector<Vector<MedAlertItem>>();
    }

    /**
     * Builds list rows for alerts whose topic resolves in the MedAlert title; alerts with no topic
     * are dropped, so the result can be shorter than the input.
     */
    private MedAlertListItem[] getImageListItems(Vector medAlertItems,boolean markDelatable) 
    {
        Topic alertTopic;
        String alertDispName=null;
        String source=null;
        boolean isRead;
        Vector v = new Vector();
        for(int k = 0;k<medAlertItems.size();k++)
        {
            MedAlertItem currentAlert =  (MedAlertItem)medAlertItems.elementAt(k);
            medAlertTitle = ((Title)nativeMedAlertManager.getMedAlertTitle());
            alertTopic = medAlertTitle.getTopic(currentAlert.getTopicUrl());
            if(alertTopic!=null)
            {
                alertDispName = controller.getNativeMedAlertManager().getAlertName(alertTopic);
                isRead = currentAlert.isRead();
                source = controller.getNativeMedAlertManager().getAlertSourceName(alertTopic);
                v.addElement(new MedAlertListItem(getContext(),getTypeDrawable(isRead),null, alertDispName,source,currentAlert));
            }
        }
        MedAlertListItem[] images = new MedAlertListItem[v.size()];
        v.copyInto(images);
        return images;
    }
     private Drawable getTypeDrawable(boolean isRead)
    {
        if (isRead)
        {
            return getResources().getDrawable(R.drawable.point_plain);
        }
        else
        {
            return getResources().getDrawable(R.drawable.point);
        }
    }
    /**
     * Shows or hides the loading spinner together with the list components.
     */
    private void showLoading(boolean visibility)
    {
        if (visibility)
        {
            hideAllListComponents();
            String userName = controller.getGlobalValue(("/RegistrationScreen/User"), null);
            // Without a registered user the spinner stays hidden so the account message is the
            // only thing visible.
            if(mAlertSpinnerView != null && userName != null)
                mAlertSpinnerView.setVisibility(View.VISIBLE);
        }
        else
        {
            // unHideAllListComponents makes the spinner visible, so it is hidden again right
            // after.
            unHideAllListComponents();
            if (mAlertSpinnerView != null)
            {
                mAlertSpinnerView.setVisibility(View.GONE);
            }
        }
    }
    private void hideAllListComponents()
    {
        if(nativeMedAlertList !=null)
        {
            nativeMedAlertList.setVisibility(View.GONE);
        }
        if(unReadButton !=null)
        {
            unReadButton.setVisibility(View.GONE);
        }
        if(showAllButton !=null)
        {
            showAllButton.setVisibility(View.GONE);
        }
        if(mAlertSpinnerView !=null)
        {
            mAlertSpinnerView.setVisibility(View.GONE);
        }
    }

    private void unHideAllListComponents()
    {
        if(nativeMedAlertList !=null)
        {
            nativeMedAlertList.setVisibility(View.VISIBLE);
        }
        if(unReadButton !=null)
        {
            unReadButton.setVisibility(View.VISIBLE);
        }
        if(showAllButton !=null)
        {
            showAllButton.setVisibility(View.VISIBLE);
        }
        if(mAlertSpinnerView !=null)
        {
            mAlertSpinnerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes existing sections in place instead of refetching; does nothing but show validation
     * messages when no content was ever loaded or the user is invalid.
     */
    public void reloadAlerts()
    {
    	if (medAlertSectionAdapter != null && !isUserInValidForMedAlert()){
            showLoading(true);
            int foldId = -1;
            // Same folder range as loadViewContent so every section that may exist is notified.
            for (int i = 8; i >= foldId; i--)
            {
                MedAlertListAdapter innerAdapter = (MedAlertListAdapter)medAlertSectionAdapter.getSection(NativeMedAlertSorter.getFolderName(i));
                if (innerAdapter != null){
                    innerAdapter.onChanged();
                }
            }
            nativeMedAlertList.setBackgroundColor(Color.WHITE);
            nativeMedAlertList.setAdapter(medAlertSectionAdapter);
            medAlertSectionAdapter.notifyDataSetChanged();
            // Restores the last clicked row; with -1 no row has been clicked yet.
            nativeMedAlertList.setSelection(scrollPosition);
            showLoading(false);
            displayListValidation();
    	}else{
    		displayUserValidationMessages();
    	}
    }

    /**
     * True when no user is registered or the registration is not marked valid.
     */
    private boolean isUserInValidForMedAlert()
    {
        String user = controller.getGlobalValue(("/RegistrationScreen/User"), null);
        return user == null ||
                !applicationState.getGlobalBoolean("/RegistrationScreen/Valid");
    }

    public void  displayUserValidationMessages()
    {
        String user = controller.getGlobalValue(("/RegistrationScreen/User"), null);
        if(user==null)
        {
            infoTextView.setText("You need a Belrilor account to view MedAlert");
            infoTextView.setVisibility(View.VISIBLE);
            hideAllListComponents();
        }
        else if (!applicationState.getGlobalBoolean("/RegistrationScreen/Valid"))
        {
            infoTextView.setText("Your Belrilor account information could not be verified.");
            infoTextView.setVisibility(View.VISIBLE);
            hideAllListComponents();
        }
        else
        {
            initMedAlertView();
        }
    }

    public void  initMedAlertView()
    {
        if(!nativeMedAlertManager.isUpdating())
        {
	        // An existing adapter with no rows in unread mode means nothing is unread, so it falls
	        // back to showing all alerts.
	        if(medAlertSectionAdapter == null || view_mode == VIEW_MODE_ALL || medAlertSectionAdapter.getCount()> 0)
	        {
	            loadViewContent();
	        }
	        else
	        {
	            view_mode = VIEW_MODE_ALL;
	            loadViewContent();
	        }
            showLoading(false);
        }
        else
        {
            infoTextView.setVisibility(View.GONE);
            showLoading(true);
        }
    }

    public void  showLoading()
    {
        infoTextView.setVisibility(View.GONE);
        showLoading(true);
    }

    private void  displayListValidation()
    {
        if((medAlertSectionAdapter != null) && (medAlertSectionAdapter.getCount()==0))
        {
            if (view_mode == VIEW_MODE_UNREAD)
            {
                infoTextView.setText("There is no unread alert.");
            }
            else
            {
                infoTextView.setText("There is no alert.");
            }
            infoTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            infoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Links are rebuilt on every click so next/previous follow the list as currently loaded.
     */
    public void onItemClick(AdapterView l, View v, int position, long id)
    {
            mapNextPrevMedAlerts();
            scrollPosition = position;
            medAlertSectionAdapter.setSelectedPosition(scrollPosition);
            MedAlertListItem item = (MedAlertListItem) v.getTag();
            item.openAlert();
    }

    /**
     * Chains every alert across all folders, in folder order, into one doubly linked sequence; the
     * first has no previous and the last no next. Null folders in medAlerts are not allowed here.
     */
    private void mapNextPrevMedAlerts()
    {
        MedAlertItem previousItem = null;
        int k = medAlerts.size();
        for(int i=0;i < k;i++)
        {
            int j = medAlerts.elementAt(i).size();
            for(int m=0;m<j;m++)
            {
                MedAlertItem currentItem = medAlerts.elementAt(i).elementAt(m);
                // Old links are cleared first so alerts left from an earlier load keep no stale
                // neighbours.
                currentItem.setPreviousMedAlertItem(null);
                currentItem.setNextMedAlertItem(null);
                if(previousItem ==null)
                {
                    previousItem = currentItem;
                }
                else
                {
                    previousItem.setNextMedAlertItem(currentItem);
                    currentItem.setPreviousMedAlertItem(previousItem);
                    previousItem =currentItem;
                }
            }
        }
    }
}
