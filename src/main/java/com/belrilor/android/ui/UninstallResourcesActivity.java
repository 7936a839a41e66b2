/*
 * Lists titles that can be uninstalled and deletes one after the user confirms. onCreate reads the
 * source document id, the document id array and the show-list flag from the launching intent and
 * hands them to an UninstallController, which builds the list items. The list is rebuilt on every
 * onResume and on each reloadView. Tapping a row asks a yes/no question through the shared
 * Controller; on yes, the delete runs under a busy indicator.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belrilor.android.ui.home.UnistallTitleImageListItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.ui.AbstractDrmManager;

public class UninstallResourcesActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read in onCreate; a launching caller must use these exact names.
	 */
	public static final String UNINSTALL_DOCIDS = "UNINSTALL_DOCIDS";
	public static final String UNINSTALL_SHOWLIST = "UNINSTALL_SHOWLIST";
	public static final String UNINSTALL_SOURCEDOCID = "UNINSTALL_SOURCEDOCID";
	private Controller controller;
	private ListView listView;
	private UninstallController uninstallController;
	private String[] documentIds;
	private boolean showList;
	private String sourceDocId;
	private UninstallImageListAdapter listAdapter;
	private ProgressBar mAlertSpinnerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.controller = Controller.getController();
		setTitle("Uninstall Belrilor Resources");
		setContentView(R.layout.uninstall_list);
		Intent intent = getIntent();
		this.sourceDocId = intent.getStringExtra(UNINSTALL_SOURCEDOCID);
		this.documentIds = intent.getStringArrayExtra(UNINSTALL_DOCIDS);
		// When the extra is absent, the list is shown by default.
		this.showList = intent.getBooleanExtra(UNINSTALL_SHOWLIST, true);
		uninstallController = new UninstallController(this, sourceDocId, documentIds, showList);
		listView  = (ListView) findViewById(android.R.id.list);
		// A cache color hint of 0 makes the list's scrolling cache transparent, so the layout
		// background stays visible while scrolling.
		listView.setCacheColorHint(0);
		mAlertSpinnerView = (ProgressBar) findViewById(R.id.progress);
		controller.setActiveActivity(this);
	}

	/**
	 * true shows the progress bar and hides the list, and false does the reverse; either view may
	 * be missing from the layout, hence the null checks.
	 */
	private void showSpinner(boolean visibility) {
		if (visibility) {
			if (mAlertSpinnerView != null) {
				mAlertSpinnerView.setVisibility(View.VISIBLE);
			}
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		} else {
			if (mAlertSpinnerView != null) {
				mAlertSpinnerView.setVisibility(View.GONE);
			}
			if (this.listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A fresh adapter is built from the controller on each call, so a deleted title is gone after
	 * the next rebuild.
	 */
	private void initView() {
		showSpinner(true);
		listAdapter = new UninstallImageListAdapter(this, uninstallController.createUninstallTitleItems());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		showSpinner(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.setActiveActivity(this);
			initView();
		}
	}

	public void reloadView() {
		initView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's tag must hold a UnistallTitleImageListItem, or the cast throws.
		UnistallTitleImageListItem item = (UnistallTitleImageListItem) view.getTag();
		final Title title = item.getTitle();
		deleteTitle(title);
	}

	public void deleteTitle(final Title title) {
		String msg = "Are you sure you want to delete " + title.getDisplayName() + "?";
		AbstractDrmManager drmManager = controller.getDrmManager();
		// null is passed as the no action, so declining does nothing.
		controller.yesno(msg, new Runnable() {
			@Override
			public void run() {
				controller.showBusy(UninstallResourcesActivity.this, "Uninstalling resources...", new Runnable() {
					@Override
					public void run() {
						uninstallController.deleteTitle(title, true);
					}
				});
			}
		}, null);
		drmManager.checkHiddenTitles();
	}

}
