package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belrilor.android.history.HomeHistoryScreenEntry;
import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.install.UpdateListener;
import com.belrilor.android.install.UpdateManager;
import com.belrilor.android.ui.branding.AndroidGroupElement;
import com.belrilor.android.ui.branding.AndroidTitleElement;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.home.TitleItem;
import com.belrilor.android.ui.launcher.CoverFlowWallpaperChooser;
import com.belrilor.android.ui.launcher.LauncherModel;
import com.belrilor.android.ui.launcher.ShortCutListAdapter;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.medalerts.UpdateStatusListener;
import com.belrilor.mdp.tracking.TrackResource;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.ArrayList;

/**
 * The launcher and home screen. On a cold start it shows the splash screen while the controller
 * initializes, asks for the licence agreement until it has been accepted, and then shows the home
 * list of installed resources (from the home panel, through LauncherModel) with the search frame
 * and the MedAlert preview. It then reopens the screen the user last viewed and runs the release
 * notes, rating and update steps. Other screens send it "requesthome" to come back to it and
 * "requestExit" to close the application; other applications send it vouchers and searches.
 */
public class HomeActivity extends Activity implements MenuIds, ExtraKeys, UpdateListener,
		UpdateStatusListener, AdapterView.OnItemClickListener, View.OnClickListener
{
	private static final String LOG_TAG = "HomeActivity";

	private static final int REQUEST_EULA = 1;
	/**
	 * The request code VoucherManager uses when it starts the download of a voucher's resources.
	 */
	private static final int REQUEST_VOUCHER_DOWNLOAD = 104;

	/**
	 * The home screen that bound LauncherModel; a newer home screen rebinds it.
	 */
	private static HomeActivity launcherModelOwner;

	private Controller controller;
	/**
	 * This is set once the home screen is built. Until then, the lifecycle callbacks, the menu and
	 * the refresh calls return early, because none of the views exist.
	 */
	private boolean initialized = false;
	/**
	 * This guards afterSplash, which must run only once for each instance.
	 */
	private boolean startupStarted = false;
	/**
	 * An intent that arrives during the splash or the licence screen waits here; only the latest
	 * one is kept.
	 */
	private Intent pendingIntent;

	private RSAdHostView adHostView;
	private View contentView;
	private ListView listView;
	private GridView gridView;
	private ImageButton toggleButton;
	private ShortCutListAdapter shortCutAdapter;
	private MedAlertWidgetView medAlertWidgetView;
	private BitmapDrawable mBackgroundBitmap;

	private UpdateManager updateManager;
	private VoucherManager voucherManager;
	private boolean brandedVoucher = false;
	private boolean titleFromVoucherLaunched = false;
	private boolean releaseNotesLaunched = false;
	private boolean ratingDialogToBeShownOnHomeScreenFocussed = false;
	private boolean topicScreenLaunchedViaSmartLink = false;

	private ReaderRatingDialog readerRatingDialog;
	private UpdateReaderDialog updateReaderDialog;
	private Dialog brandingMessageDialog;
	private Dialog voucherChangeAccountDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = Controller.getController();
		controller.setHomeActivity(this);

		// An exit request that reaches a fresh instance finishes it at once, without the splash.
		if (getIntent().getBooleanExtra("requestExit", false))
		{
			exitApplication();
			return;
		}

		if (controller.hasSplashDisplayed())
		{
			// The application is already running; only this screen is new.
			afterSplash();
		}
		else
		{
			startActivity(new Intent(this, SplashActivity.class));
			// Initialization runs off the UI thread while the splash shows. A failure is only
			// logged, and startup still goes on to afterSplash.
			Thread initThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						controller.initializeDuringSplash();
					}
					catch (Throwable t)
					{
						Log.w(LOG_TAG, "initialization failed", t);
					}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// By this time the activity may be finishing; afterSplash checks for
							// that.
							afterSplash();
						}
					});
				}
			});
			initThread.start();
		}
	}

	/**
	 * The licence agreement comes first; the home screen follows once it has been accepted.
	 */
	private void afterSplash()
	{
		if (startupStarted || isFinishing())
			return;
		startupStarted = true;
		String eula = controller.getApplicationState().getGlobalString(Controller.KEY_EULA);
		// Only the value "done" skips the agreement.
		if ("done".equals(eula))
		{
			finishStartup();
		}
		else
		{
			Intent intent = new Intent(this, EulaActivity.class);
			// These literals must match ExtraKeys.EXTRA_ACCEPTTEXT and EXTRA_DECLINETEXT.
			intent.putExtra("accepttext", "Accept");
			intent.putExtra("declinetext", "Decline");
			startActivityForResult(intent, REQUEST_EULA);
		}
	}

	/**
	 * Shows the home screen, acts on the intent the application was started with, then reopens
	 * the last viewed screen and runs the release notes, rating, ad and update steps.
	 */
	private void finishStartup()
	{
		showHomeScreen();
		// This is set right after the views exist, so the intent handling and the MedAlert updates
		// below go through their initialized paths.
		initialized = true;
		setUpdateManager(controller.getUpdateManager());

		// An intent held during startup takes precedence over the launch intent.
		Intent intent = pendingIntent != null ? pendingIntent : getIntent();
		pendingIntent = null;
		boolean handled = handleIntent(intent);
		// handleIntent may have asked to exit, and nothing further should run in that case.
		if (isFinishing())
			return;
		// After a handled intent, the last viewed screen is not reopened; only the update check
		// runs.
		if (handled)
			controller.handleHomeScreenUpdateReaderDialogDisplay();
		else
			controller.getCurrentScreenHistoryManager().load();

		// The release notes show once. A voucher launch sets this flag beforehand to hold them
		// back.
		if (!releaseNotesLaunched)
		{
			releaseNotesLaunched = true;
			controller.handleDisplayReleaseNotes();
		}
		controller.handleAppRatingDialogCriteria(false, false, false);
		controller.setRemedyAdsGlobalValue(false, this);
		UpdateManager manager = controller.getUpdateManager();
		if (manager != null)
			manager.initializeUpdates();
	}

	private void showHomeScreen()
	{
		setContentView(R.layout.home_page);
		adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.homeview);
		controller.setAdValuesOnCreate(adHostView, contentView, this);
		setWallpaper();

		// Only one home screen drives the launcher model; an older one lets go of it first.
		LauncherModel model = LauncherModel.getInstance();
		// The model is unbound before this screen takes it over, so two home screens never drive
		// it at the same time.
		if (launcherModelOwner != null && launcherModelOwner != this)
			model.unbind();
		launcherModelOwner = this;
		shortCutAdapter = model.getAllShortCutListAdapter();

		listView = (ListView)findViewById(R.id.all_apps_view);
		listView.setAdapter(shortCutAdapter);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(0);
		registerForContextMenu(listView);

		gridView = (GridView)findViewById(R.id.all_apps);
		gridView.setAdapter(shortCutAdapter);
		gridView.setOnItemClickListener(this);
		registerForContextMenu(gridView);

		toggleButton = (ImageButton)findViewById(R.id.toggle_view);
		toggleButton.setOnClickListener(this);
		// setViewMode uses the adapter, the list, the grid and the toggle button, so it must come
		// after all four are set.
		setViewMode(controller.getAllAppsViewPreference());

		medAlertWidgetView = (MedAlertWidgetView)findViewById(R.id.widgetview);
		controller.getNativeMedAlertManager().setUpdateStatusListener(this);
		updateMedAlertWidget(true);
	}

	/**
	 * The MedAlert preview is shown unless it was switched off in the settings.
	 */
	private void updateMedAlertWidget(boolean reload)
	{
		if (medAlertWidgetView == null)
			return;
		boolean show = true;
		// An absent setting means the preview is shown.
		if (controller.getApplicationState().containsGlobalKey(Controller.KEY_SHOW_MEDALERT_PREVIEW))
			show = controller.getApplicationState().getGlobalBoolean(Controller.KEY_SHOW_MEDALERT_PREVIEW);
		if (show)
		{
			// Before initialization the preview always gets a full init. After it, a plain reload
			// is enough unless a reload was asked for.
			boolean wasShown = medAlertWidgetView.getVisibility() == View.VISIBLE && initialized;
			medAlertWidgetView.setVisibility(View.VISIBLE);
			if (wasShown && !reload)
				medAlertWidgetView.reloadAlerts();
			else
				medAlertWidgetView.initMedAlertView();
		}
		else
		{
			medAlertWidgetView.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches between the list and the grid of the home items.
	 */
	private void setViewMode(int mode)
	{
		boolean grid = mode == ShortCutListAdapter.GRID_ITEM_VIEW;
		shortCutAdapter.setItemViewType(grid ? ShortCutListAdapter.GRID_ITEM_VIEW : ShortCutListAdapter.LIST_ITEM_VIEW);
		listView.setVisibility(grid ? View.GONE : View.VISIBLE);
		gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
		// The button shows the view it switches to.
		toggleButton.setImageResource(grid ? R.drawable.toggle_view_list : R.drawable.toggle_view_grid);
		shortCutAdapter.notifyDataSetChanged();
	}

	private void changeViewMode(int mode)
	{
		controller.setAllAppsViewPreference(mode);
		setViewMode(mode);
	}

	private boolean isGridMode()
	{
		return gridView != null && gridView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Acts on an intent sent to the home screen. Returns true when the intent asked for something
	 * other than just showing home, in which case the last viewed screen is not reopened.
	 */
	private boolean handleIntent(Intent intent)
	{
		if (intent == null)
			return false;
		// The exit request is checked first, so it wins over any other content the intent carries.
		if (intent.getBooleanExtra("requestExit", false))
		{
			exitApplication();
			return true;
		}
		if (intent.getBooleanExtra("requesthome", false))
		{
			// The screens above were cleared, title group included.
			if (controller.getTitleActivity() != null)
				controller.setTitleActivity(null);
			controller.setHomeActivity(this);
			return true;
		}
		String action = intent.getAction();
		if (Intent.ACTION_WALLPAPER_CHANGED.equals(action))
		{
			// A missing id (-1) leaves the wallpaper unchanged, but the intent still counts as
			// handled.
			int resId = intent.getIntExtra("wallpaperResID", -1);
			if (resId != -1)
			{
				controller.setWallPaperResId(resId);
				setWallpaper();
			}
			return true;
		}
		// Speech results count as a search even without ACTION_SEARCH.
		ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (Intent.ACTION_SEARCH.equals(action) || results != null)
		{
			showSearchScreen(intent.getStringExtra(SearchManager.QUERY), results);
			return true;
		}
		if (isVoucherIntent(intent))
		{
			handleVoucher(intent.getExtras());
			return true;
		}
		return false;
	}

	private boolean isVoucherIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Any one of these three keys marks an intent as a voucher.
		return extras != null && (extras.containsKey("serialnumber") || extras.containsKey("actiontype")
				|| extras.containsKey("defaultdocid"));
	}

	/**
	 * Another application hands over an account, a serial number and the resource to open. The
	 * voucher manager adopts the account, installs the serial and opens the resource or its panel.
	 */
	private void handleVoucher(Bundle extras)
	{
		voucherManager = new VoucherManager(this);
		controller.setVoucherManager(voucherManager);
		controller.setVoucher(true);
		voucherManager.initialRegistration(extras);
		brandedVoucher = voucherManager.isBranding();
		// Release notes wait until the voucher's resource has been dealt with.
		releaseNotesLaunched = true;
		voucherManager.verifyAccount();
		// The default document may be absent, in which case null is passed on.
		voucherManager.open(extras.getString("defaultdocid"));
	}

	/**
	 * Opens the search screen, with the query or the recognized speech when there is one.
	 */
	private void showSearchScreen(String query, ArrayList<String> results)
	{
		Intent searchIntent = new Intent(this, SearchActivity.class);
		// Speech results take precedence over a typed query. A query is sent both as the search
		// query and as the text extra.
		if (results != null)
		{
			searchIntent.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results);
		}
		else if (query != null && query.length() > 0)
		{
			searchIntent.putExtra(SearchManager.QUERY, query);
			searchIntent.putExtra(Intent.EXTRA_TEXT, query);
		}
		searchIntent.putExtra("launchfromhome", true);
		startActivity(searchIntent);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A voucher intent replaces the stored one, since panels read its default document.
		if (isVoucherIntent(intent))
			setIntent(intent);
		// Before initialization, an exit acts at once and any other intent waits for
		// finishStartup.
		if (initialized)
		{
			handleIntent(intent);
		}
		else if (intent.getBooleanExtra("requestExit", false))
		{
			exitApplication();
		}
		else
		{
			pendingIntent = intent;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EULA)
		{
			if (resultCode == RESULT_OK)
			{
				finishStartup();
			}
			else if (data != null && "requestExit".equals(data.getAction()))
			{
				exitApplication();
			}
			else
			{
				// Backed out of the agreement: the application closes and asks again next time.
				finish();
			}
		}
		else if (requestCode == REQUEST_VOUCHER_DOWNLOAD)
		{
			// The title is launched whatever the download's result code.
			if (voucherManager != null)
				voucherManager.launchTitleOnDownload();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Before initialization there are no views, so the ad host would still be null.
		if (!initialized)
			return;
		// Home in front is the active activity: alerts no longer attach to a screen left earlier.
		controller.setActiveActivity(this);
		controller.setAdValuesOnResume(adHostView, contentView, this);
		if (adHostView != null)
		{
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.HOME_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			// Home belongs to no document, so the document id is empty.
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
		setWallpaper();
		// A topic read since home was last shown may have been a MedAlert, which changes the
		// unread list, so the preview is then loaded again; the preview setting may have changed
		// as well.
		boolean topicShown = topicScreenLaunchedViaSmartLink;
		topicScreenLaunchedViaSmartLink = false;
		updateMedAlertWidget(topicShown);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!initialized)
			return;
		// The last viewed screen is only recorded while the user info setting is on.
		if (controller.getApplicationState().getGlobalBoolean(Controller.KEY_USERINFO))
			controller.saveLastViewedScreenHistoryEntry(new HomeHistoryScreenEntry());
		controller.saveState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && initialized)
		{
			// A rating dialog requested while home lacked focus is shown here, once home comes
			// back to the front.
			if (ratingDialogToBeShownOnHomeScreenFocussed)
				displayRatingDialog();
			if (!releaseNotesLaunched)
			{
				releaseNotesLaunched = true;
				controller.handleDisplayReleaseNotes();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (initialized)
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
	}

	@Override
	protected void onDestroy()
	{
		dismissDialog(readerRatingDialog);
		dismissDialog(updateReaderDialog);
		dismissDialog(brandingMessageDialog);
		dismissDialog(voucherChangeAccountDialog);
		if (updateManager != null)
			updateManager.removeUpdateListener(this);
		if (controller.getNativeMedAlertManager() != null)
			controller.getNativeMedAlertManager().removeListener(this);
		// Only the owner unbinds, so destroying an older home screen leaves a newer screen's
		// binding in place.
		if (launcherModelOwner == this)
		{
			LauncherModel.getInstance().unbind();
			launcherModelOwner = null;
		}
		// The background is detached and its callback cleared, so the drawable holds no reference
		// to this window.
		if (mBackgroundBitmap != null)
		{
			getWindow().setBackgroundDrawable(null);
			mBackgroundBitmap.setCallback(null);
			mBackgroundBitmap = null;
		}
		if (controller.getHomeActivity() == this)
			controller.setHomeActivity(null);
		super.onDestroy();
	}

	private void dismissDialog(Dialog dialog)
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Puts the chosen wallpaper behind the window. A failure leaves the current background.
	 */
	private void setWallpaper()
	{
		Window wnd = getWindow();
		try
		{
			Bitmap bmp = controller.getWallPaper();
			if (bmp != null)
			{
				BitmapDrawable newBitmapDraw = new BitmapDrawable(getResources(), bmp);
				newBitmapDraw.setGravity(Gravity.CENTER);
				// The old background is detached before the new drawable is set.
				wnd.setBackgroundDrawable(null);
				mBackgroundBitmap = newBitmapDraw;
				wnd.setBackgroundDrawable(mBackgroundBitmap);
			}
		}
		catch (Exception ex)
		{
			Log.w(LOG_TAG, ex);
		}
	}

	// --- Home items ------------------------------------------------

	/**
	 * Opens the tapped item: a resource, a group, a panel or an application, as its home panel
	 * element defines. Back from it returns here.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ItemElement item = shortCutAdapter.getItem(position);
		if (item != null)
		{
			// An item opened from home starts with an empty back stack, so back leads here.
			controller.getBackstackManager().removeAllEntries();
			item.setLaunchFromHome(true);
			item.open();
		}
	}

	public void onClick(View view)
	{
		if (view == toggleButton)
			changeViewMode(isGridMode() ? ShortCutListAdapter.LIST_ITEM_VIEW : ShortCutListAdapter.GRID_ITEM_VIEW);
	}

	private Title[] getItemTitles(ItemElement item)
	{
		Title[] titles = null;
		if (item instanceof AndroidTitleElement)
			titles = ((AndroidTitleElement)item).getTitles();
		else if (item instanceof AndroidGroupElement)
			titles = ((AndroidGroupElement)item).getTitles();
		return titles == null ? new Title[0] : titles;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ItemElement item = shortCutAdapter.getItem(info.position);
		if (item == null)
			return;
		contextMenu.setHeaderTitle(item.getName());
		// Delete is offered only for items backed by at least one title.
		if (item.canDelete() && getItemTitles(item).length > 0)
			contextMenu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "Delete");
		if (item.hasAbout())
			contextMenu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		ItemElement item = shortCutAdapter.getItem(info.position);
		switch (menuItem.getItemId())
		{
		case MENU_DELETE:
			deleteTitles(item.getName(), getItemTitles(item));
			return true;
		case MENU_ABOUT:
			item.about();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Deletes the resources behind a home item after the user confirms. The home list follows
	 * by itself, since LauncherModel listens to the title list.
	 */
	private void deleteTitles(String name, final Title[] titles)
	{
		// A single title is deleted through TitleItem. Several titles need one confirmation; for
		// example, 3 titles of item "X" ask to "delete all 3 X resources". With no titles, nothing
		// happens.
		if (titles.length == 1)
		{
			new TitleItem(this, titles[0]).delete();
		}
		else if (titles.length > 1)
		{
			controller.yesno(this, "Are you sure you want to delete all " + titles.length + " " + name
					+ " resources?", new Runnable()
			{
				public void run()
				{
					controller.showBusy(HomeActivity.this, "Deleting...", new Runnable()
					{
						public void run()
						{
							// Each uninstall is tracked with its unlock code before the products
							// are unregistered.
							String[] docIds = new String[titles.length];
							for (int i = 0; i < titles.length; i++)
							{
								docIds[i] = titles[i].getDocumentId();
								TrackResource.uninstalled(titles[i], TrackResource.INSTALLTYPE_GROUP_DELETE,
										controller.getUnlockCodeString(docIds[i]));
							}
							controller.unregisterProduct(docIds);
						}
					});
				}
			}, null);
		}
	}

	/**
	 * A group of several titles opens as a list of its titles.
	 */
	public void showTitlePopup(TitleGroup titleGroup)
	{
		Intent intent = new Intent(this, TitleGroupPopupActivity.class);
		intent.putExtra("name", titleGroup.getDisplayName());
		startActivity(intent);
	}

	/**
	 * Opens the resource a voucher launch named, once it is installed.
	 */
	public void showMSample()
	{
		if (voucherManager == null)
			return;
		String docId = voucherManager.getInstalledDocumentId(null);
		if (docId != null)
			voucherManager.openTitle(docId);
		else
			controller.alert(this, "The resource for " + voucherManager.getVoucherName() + " is not installed.", null);
	}

	// --- Options menu ------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SEARCH, 0, "Search").setIcon(R.drawable.ic_menu_smartsearch);
		menu.add(0, MENU_BOOKMARKS, 0, "Bookmarks").setIcon(R.drawable.bookmark);
		menu.add(0, MENU_HISTORY, 0, "History").setIcon(R.drawable.ic_menu_history);
		menu.add(0, MENU_SET_ALL_SHORTCUT_LISTVIEW, 0, "List View").setIcon(R.drawable.icon_menu_list_view);
		menu.add(0, MENU_SET_ALL_SHORTCUT_GRIDVIEW, 0, "Grid View").setIcon(R.drawable.icon_menu_grid_view);
		menu.add(0, MENU_WALLPAPER_SETTINGS, 0, R.string.menu_wallpaper).setIcon(R.drawable.ic_wallpaperchooser);
		menu.add(0, MENU_NEW_RESOURCE, 0, "Install Resources").setIcon(R.drawable.installation);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(R.drawable.settings);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.about);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Returning false before initialization keeps the menu from showing.
		if (!initialized)
			return false;
		boolean grid = isGridMode();
		menu.findItem(MENU_SET_ALL_SHORTCUT_LISTVIEW).setVisible(grid);
		menu.findItem(MENU_SET_ALL_SHORTCUT_GRIDVIEW).setVisible(!grid);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		PanelController panelController = PanelController.getPanelController();
		switch (item.getItemId())
		{
		case MENU_SEARCH:
			showSearchScreen(null, null);
			return true;
		case MENU_BOOKMARKS:
			// 0 and 1 are the ordinals of the bookmark and history tabs in BookmarkAndHistory.
			showBookmarkAndHistory(0);
			return true;
		case MENU_HISTORY:
			showBookmarkAndHistory(1);
			return true;
		case MENU_SET_ALL_SHORTCUT_LISTVIEW:
			changeViewMode(ShortCutListAdapter.LIST_ITEM_VIEW);
			return true;
		case MENU_SET_ALL_SHORTCUT_GRIDVIEW:
			changeViewMode(ShortCutListAdapter.GRID_ITEM_VIEW);
			return true;
		case MENU_WALLPAPER_SETTINGS:
			startActivity(new Intent(this, CoverFlowWallpaperChooser.class));
			return true;
		case MENU_NEW_RESOURCE:
			startActivity(new Intent(this, NewResourcesActivity.class));
			return true;
		case MENU_SETTINGS:
			panelController.settingsAction();
			return true;
		case MENU_ABOUT:
			panelController.aboutAction();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showBookmarkAndHistory(int tab)
	{
		Intent intent = new Intent(this, BookmarkAndHistory.class);
		intent.putExtra("launchfromhome", true);
		intent.putExtra("tabordinal", tab);
		startActivity(intent);
	}

	@Override
	public boolean onSearchRequested()
	{
		if (initialized)
			showSearchScreen(null, null);
		// Before initialization, the request is not taken.
		return initialized;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			return onSearchRequested();
		return super.onKeyDown(keyCode, event);
	}

	// --- Called by the controller and other screens ------------------

	/**
	 * Brings the home screen back from the given screen, closing the screens above it.
	 */
	public void showHome(Activity from)
	{
		Intent intent = new Intent(from, HomeActivity.class);
		intent.putExtra("requesthome", true);
		// CLEAR_TOP with SINGLE_TOP closes the screens above home and hands this intent to the
		// existing home screen through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		from.startActivity(intent);
		// Home asking for itself must not finish.
		if (from != this)
			from.finish();
	}

	/**
	 * Rebuilds the home list and the MedAlert preview.
	 */
	public void refreshTabs()
	{
		if (!initialized)
			return;
		// This may be called off the UI thread, so the work is posted there.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				LauncherModel.getInstance().titleListChanged();
				updateMedAlertWidget(true);
			}
		});
	}

	/**
	 * Closes the application: the state is saved and the home screen, the root of the task,
	 * finishes. Screens above it have been cleared by the intent that asked for the exit.
	 */
	public void exitApplication()
	{
		controller.saveState();
		dismissDialog(readerRatingDialog);
		dismissDialog(updateReaderDialog);
		dismissDialog(brandingMessageDialog);
		dismissDialog(voucherChangeAccountDialog);
		finish();
	}

	/**
	 * True once the splash, the licence agreement and the home screen set-up are done.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * True when a voucher opened a branded resource; leaving its panel then closes the
	 * application instead of returning home.
	 */
	public boolean isBrandedVoucher()
	{
		return brandedVoucher;
	}

	public MedAlertWidgetView getMedAlertWidgetView()
	{
		return medAlertWidgetView;
	}

	public void setUpdateManager(final UpdateManager updateManager)
	{
		// Controller.reInitialize calls this from a worker thread; the update managers walk
		// their listener lists on the UI thread, so the lists are changed there too.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (HomeActivity.this.updateManager != null)
					HomeActivity.this.updateManager.removeUpdateListener(HomeActivity.this);
				HomeActivity.this.updateManager = updateManager;
				if (updateManager != null)
					updateManager.addUpdateListener(HomeActivity.this);
			}
		});
	}

	/**
	 * Update results include the unread MedAlert count, so the preview is reloaded.
	 */
	public void updateReceived()
	{
		if (initialized && medAlertWidgetView != null && medAlertWidgetView.getVisibility() == View.VISIBLE)
			medAlertWidgetView.initMedAlertView();
	}

	// UpdateStatusListener: the MedAlert manager calls these from its update thread; the preview
	// shows its spinner while alerts are fetched and lists them when the fetch is done.
	public void updateStarted()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (initialized && medAlertWidgetView != null && medAlertWidgetView.getVisibility() == View.VISIBLE)
					medAlertWidgetView.showLoading();
			}
		});
	}

	/**
	 * Progress is not shown; only the start and the end of an update matter here.
	 */
	public void statusUpdated(int percent)
	{
	}

	public void updateCompleted()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateReceived();
			}
		});
	}

	/**
	 * May be called from a timer thread; the dialog is shown on the UI thread, once.
	 */
	public void displayRatingDialog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The flag is cleared first, so a pending focus request cannot show a second
				// dialog. A dialog that is already showing is kept.
				ratingDialogToBeShownOnHomeScreenFocussed = false;
				if (isFinishing())
					return;
				if (readerRatingDialog == null || !readerRatingDialog.isShowing())
				{
					readerRatingDialog = new ReaderRatingDialog(HomeActivity.this);
					readerRatingDialog.show();
				}
			}
		});
	}

	public void setReaderRatingDailog(ReaderRatingDialog readerRatingDialog)
	{
		this.readerRatingDialog = readerRatingDialog;
	}

	public void setRatingDialogToBeShownOnHomeScreenFocussed(boolean show)
	{
		ratingDialogToBeShownOnHomeScreenFocussed = show;
	}

	public void setUpdateReaderDialog(UpdateReaderDialog updateReaderDialog)
	{
		this.updateReaderDialog = updateReaderDialog;
	}

	public void setBrandingMessageDialog(Dialog dialog)
	{
		brandingMessageDialog = dialog;
	}

	public void setVoucherChangeAccountDialog(Dialog dialog)
	{
		voucherChangeAccountDialog = dialog;
	}

	/**
	 * false lets the release notes show the next time home comes to the front.
	 */
	public void setReleaseNotesLaunched(boolean launched)
	{
		releaseNotesLaunched = launched;
	}

	public void setTitleFromVoucherLaunched(boolean launched)
	{
		titleFromVoucherLaunched = launched;
	}

	public boolean isTitleFromVoucherLaunched()
	{
		return titleFromVoucherLaunched;
	}

	public void setTopicScreenLaunchedViaSmartLink(boolean launched)
	{
		topicScreenLaunchedViaSmartLink = launched;
	}

	public boolean isTopicScreenLaunchedViaSmartLink()
	{
		return topicScreenLaunchedViaSmartLink;
	}
}
