package com.belrilor.android.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.android.history.NativeMedAlertHistoryScreenEntry;
import com.belrilor.android.install.UpdateManager;
import com.belrilor.android.ui.home.MedAlertListItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.medalerts.MedAlertItem;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.medalerts.NativeMedAlertSorter;
import com.belrilor.mdp.medalerts.UpdateStatusListener;

import java.util.Vector;

/**
 * The MedAlert screen: the alerts of the MedAlert title grouped into folder sections, either the
 * unread ones or all of them. A tap opens an alert (with next/previous through the list as shown);
 * in edit mode each row offers delete instead. Refresh asks the server for new alerts, and the list
 * is rebuilt whenever a MedAlert update finishes.
 */
public class NativeMedAlertActivity extends Activity implements AdapterView.OnItemClickListener,
		UpdateStatusListener
{
	private static final int VIEW_MODE_UNREAD = 0;
	private static final int VIEW_MODE_ALL = 1;

	private Controller controller;
	private NativeMedAlertManager medAlertManager;
	private MedAlertSectionListAdapter sectionAdapter;
	/**
	 * One vector per folder in section order, including empty folders that get no section;
	 * mapNextPrevMedAlerts walks it.
	 */
	private Vector<Vector<MedAlertItem>> medAlerts;
	private Button unreadButton;
	private Button showAllButton;
	private Button refreshButton;
	private Button editButton;
	private ListView listView;
	private ProgressBar spinner;
	private TextView infoTextView;
	private int viewMode = VIEW_MODE_UNREAD;
	private boolean editMode = false;
	/**
	 * Last clicked list position, restored when the list is rebuilt; -1 until a row is clicked.
	 */
	private int scrollPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nativemedalert_home);

		controller = Controller.getController();
		medAlertManager = controller.getNativeMedAlertManager();

		unreadButton = (Button) findViewById(R.id.unread);
		showAllButton = (Button) findViewById(R.id.showall);
		refreshButton = (Button) findViewById(R.id.refresh);
		editButton = (Button) findViewById(R.id.edit);
		listView = (ListView) findViewById(R.id.med_list);
		spinner = (ProgressBar) findViewById(R.id.medalert_activity_spinner);
		infoTextView = (TextView) findViewById(R.id.nulllistinfo);

		unreadButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (viewMode != VIEW_MODE_UNREAD)
				{
					viewMode = VIEW_MODE_UNREAD;
					// Another filter changes every position, so the old position is dropped.
					scrollPosition = -1;
					loadViewContent();
				}
			}
		});
		showAllButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (viewMode != VIEW_MODE_ALL)
				{
					viewMode = VIEW_MODE_ALL;
					scrollPosition = -1;
					loadViewContent();
				}
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				refresh();
			}
		});
		editButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				editMode = !editMode;
				editButton.setText(editMode ? "Done" : "Edit");
				// Rebuilt so every row picks up the new deletable state.
				loadViewContent();
			}
		});
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(0);

		// Without a manager no update events arrive; loadViewContent then shows only the no-alert
		// message.
		if (medAlertManager != null)
		{
			medAlertManager.setUpdateStatusListener(this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		controller.setActiveActivity(this);
		// Rebuilt on every resume, so changes made while another screen was showing, such as read
		// alerts, are picked up.
		loadViewContent();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The screen is saved as the last viewed only while the "userInfo" setting is on.
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new NativeMedAlertHistoryScreenEntry());
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removed before the activity goes away so the update thread no longer calls back into it.
		if (medAlertManager != null)
		{
			medAlertManager.removeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the list from the MedAlert manager. Without a valid account only the account
	 * message is shown, and while an update is running only the spinner.
	 */
	public void loadViewContent()
	{
		String user = controller.getGlobalValue("/RegistrationScreen/User", null);
		if (user == null)
		{
			showMessage("You need a Belrilor account to view MedAlert");
			return;
		}
		if (!controller.getApplicationState().getGlobalBoolean("/RegistrationScreen/Valid"))
		{
			showMessage("Your Belrilor account information could not be verified.");
			return;
		}
		if (medAlertManager == null || medAlertManager.getMedAlertTitle() == null)
		{
			showMessage("There is no alert.");
			return;
		}
		if (medAlertManager.isUpdating())
		{
			showLoading();
			return;
		}

		// A new adapter on every rebuild, so an earlier highlight is lost; only the scroll
		// position is restored.
		sectionAdapter = new MedAlertSectionListAdapter(this);
		medAlerts = new Vector<Vector<MedAlertItem>>();
		int textColor = getResources().getColor(R.color.novotextblue);
		int descriptionColor = getResources().getColor(R.color.dimgrey);
		// Folders run from 8 (important) down to -1 (older), the order the sections appear in.
		for (int i = NativeMedAlertManager.FOLDER_IMPORTANT; i >= NativeMedAlertManager.FOLDER_OLDER; i--)
		{
			Vector<MedAlertItem> alerts;
			if (viewMode == VIEW_MODE_ALL)
			{
				alerts = medAlertManager.getAllAlertsFolder(i, null, false);
			}
			else
			{
				alerts = medAlertManager.getUnreadAlertsFolder(i, null, false);
			}
			// A null folder becomes empty so medAlerts keeps one entry per folder.
			if (alerts == null)
			{
				alerts = new Vector<MedAlertItem>();
			}
			medAlerts.addElement(alerts);
			if (alerts.size() > 0)
			{
				sectionAdapter.addSection(NativeMedAlertSorter.getFolderName(i),
						new MedAlertListAdapter(this, getListItems(alerts), textColor, descriptionColor));
			}
		}

		unreadButton.setBackgroundResource(viewMode == VIEW_MODE_UNREAD ? R.drawable.btnunreadlacitve : R.drawable.btnunreadldeacitve);
		showAllButton.setBackgroundResource(viewMode == VIEW_MODE_ALL ? R.drawable.btnshowallactive : R.drawable.btnshowalldeactive);

		spinner.setVisibility(View.GONE);
		setButtonsVisibility(View.VISIBLE);
		listView.setAdapter(sectionAdapter);
		// A folder whose alerts all lack a topic still adds its header, so the count is then
		// non-zero.
		if (sectionAdapter.getCount() == 0)
		{
			listView.setVisibility(View.GONE);
			infoTextView.setText(viewMode == VIEW_MODE_UNREAD ? "There is no unread alert." : "There is no alert.");
			infoTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			infoTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The rebuilt list may be shorter than before, so an out-of-range position is ignored.
			if (scrollPosition >= 0 && scrollPosition < sectionAdapter.getCount())
			{
				listView.setSelection(scrollPosition);
			}
		}
	}

	/**
	 * Rows for the alerts whose topic is in the MedAlert title; an alert without a topic is left
	 * out. In edit mode the rows offer delete.
	 */
	private MedAlertListItem[] getListItems(Vector<MedAlertItem> alerts)
	{
		Title medAlertTitle = medAlertManager.getMedAlertTitle();
		Vector<MedAlertListItem> items = new Vector<MedAlertListItem>();
		for (int k = 0; k < alerts.size(); k++)
		{
			MedAlertItem alert = alerts.elementAt(k);
			Topic topic = medAlertTitle.getTopic(alert.getTopicUrl());
			if (topic != null)
			{
				Drawable drawable = getResources().getDrawable(alert.isRead() ? R.drawable.point_plain : R.drawable.point);
				MedAlertListItem item = new MedAlertListItem(this, null, drawable, null,
						medAlertManager.getAlertName(topic), medAlertManager.getAlertSourceName(topic), alert);
				item.setDeletable(editMode);
				items.addElement(item);
			}
		}
		MedAlertListItem[] result = new MedAlertListItem[items.size()];
		items.copyInto(result);
		return result;
	}

	/**
	 * Links are rebuilt on every click so next/previous follow the list as it is shown.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Rows without a MedAlertListItem tag are ignored.
		MedAlertListItem item = (MedAlertListItem) view.getTag();
		if (item == null)
		{
			return;
		}
		// The links are set before the alert opens so its next and previous buttons see them.
		mapNextPrevMedAlerts();
		scrollPosition = position;
		sectionAdapter.setSelectedPosition(position);
		item.openAlert();
	}

	/**
	 * Chains every listed alert, across the folders in the order shown, into one sequence for the
	 * topic screen's next and previous buttons.
	 */
	private void mapNextPrevMedAlerts()
	{
		MedAlertItem previousItem = null;
		for (int i = 0; i < medAlerts.size(); i++)
		{
			Vector<MedAlertItem> folder = medAlerts.elementAt(i);
			for (int m = 0; m < folder.size(); m++)
			{
				MedAlertItem currentItem = folder.elementAt(m);
				// Old links are cleared first; the first alert keeps a null previous and the last
				// a null next.
				currentItem.setPreviousMedAlertItem(null);
				currentItem.setNextMedAlertItem(null);
				if (previousItem != null)
				{
					previousItem.setNextMedAlertItem(currentItem);
					currentItem.setPreviousMedAlertItem(previousItem);
				}
				previousItem = currentItem;
			}
		}
	}

	/**
	 * Starts a MedAlert check now; the list is rebuilt when the update completes.
	 */
	private void refresh()
	{
		UpdateManager updateManager = controller.getUpdateManager();
		// Without an update client nothing happens and no spinner is shown.
		if (updateManager != null && updateManager.getMedAlertUpdateClient() != null)
		{
			showLoading();
			updateManager.getMedAlertUpdateClient().updateNow();
		}
	}

	private void showLoading()
	{
		listView.setVisibility(View.GONE);
		infoTextView.setVisibility(View.GONE);
		setButtonsVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
	}

	private void showMessage(String message)
	{
		listView.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		setButtonsVisibility(View.GONE);
		infoTextView.setText(message);
		infoTextView.setVisibility(View.VISIBLE);
	}

	private void setButtonsVisibility(int visibility)
	{
		unreadButton.setVisibility(visibility);
		showAllButton.setVisibility(visibility);
		refreshButton.setVisibility(visibility);
		editButton.setVisibility(visibility);
	}

	// UpdateStatusListener: the manager calls these from its update thread.
	public void updateStarted()
	{
		// Views may only be touched on the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showLoading();
			}
		});
	}

	public void statusUpdated(int percent)
	{
		// The spinner shown since updateStarted has no progress to report.
	}

	public void updateCompleted()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				loadViewContent();
			}
		});
	}
}
