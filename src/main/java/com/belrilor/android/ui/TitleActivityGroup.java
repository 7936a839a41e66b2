package com.belrilor.android.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.action.BookmarkAction;
import com.belrilor.android.ui.branding.action.HistoryAction;
import com.belrilor.android.ui.branding.action.HomeAction;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Vector;

/**
 * Hosts the screens of the title being read: table of contents, indexes, topics, forms, search and
 * the interaction and check-box result screens. Each kind of screen is one child activity, kept by
 * its id (toc, index, checkindex, mapindex, mapdrug, mapresult, checkresult, topic, form, search)
 * and reused when that kind is shown again. The controller starts the group with an extra "type"
 * and afterwards calls the show methods directly. The child screens hand the menu items they do
 * not handle to this group.
 */
public class TitleActivityGroup extends ActivityGroup implements MenuIds, ExtraKeys
{
	/**
	 * These ids are the keys of the local activity manager. Showing an id again brings back the
	 * same child screen.
	 */
	public static final String ID_TOC = "toc";
	public static final String ID_INDEX = "index";
	public static final String ID_CHECKINDEX = "checkindex";
	public static final String ID_MAPINDEX = "mapindex";
	public static final String ID_MAPDRUG = "mapdrug";
	public static final String ID_MAPRESULT = "mapresult";
	public static final String ID_CHECKRESULT = "checkresult";
	public static final String ID_TOPIC = "topic";
	public static final String ID_FORM = "form";
	public static final String ID_SEARCH = "search";

	/**
	 * How long a title's splash image stays up, in milliseconds.
	 */
	private static final int TITLE_SPLASH_DELAY = 2000;

	private Controller controller;
	/**
	 * The title whose screens are shown; a different active title means a new title was opened.
	 */
	private Title title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = Controller.getController();
		// Registering the group lets the controller call the show methods directly.
		controller.setTitleActivity(this);
		// the screens shown below may open dialogs (legal policy) before the group resumes
		controller.setActiveActivity(this);
		showFromIntent(getIntent());
	}

	/**
	 * While the group is in front it is the controller's active activity, so alerts and dialogs
	 * the controller opens attach to it, not to a screen left earlier.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		controller.setActiveActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The active activity is cleared only if it is still this group, so a screen that took
		// over meanwhile keeps it.
		if (controller.getActiveActivity() == this)
			controller.setActiveActivity(null);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later getIntent calls then see the newest request, not the one the group was started
		// with.
		setIntent(intent);
		showFromIntent(intent);
	}

	/**
	 * Opens the screen the controller asked for when it started the group. The extras name the
	 * index by its ordinal, the topic by its url, and the table of contents level by the path of
	 * child positions from the root.
	 */
	private void showFromIntent(Intent intent)
	{
		String type = intent.getStringExtra("type");
		Bundle bundle = intent.getExtras();
		Title activeTitle = controller.getActiveTitle();
		// With no type, whatever screen is showing stays as it is.
		if (type == null)
			return;

		// Search is checked first because it needs no active title. Every other type closes the
		// group when there is no active title.
		if (type.equals("search"))
		{
			showSearch(bundle);
		}
		else if (activeTitle == null)
		{
			finish();
		}
		else if (type.equals("index"))
		{
			showIndex(activeTitle.getIndex(intent.getIntExtra("position", 0)), bundle);
		}
		else if (type.equals("mapdrug"))
		{
			showMapDrugActivity(activeTitle.getIndex(intent.getIntExtra("position", 0)),
					intent.getIntExtra("offset", 0), bundle);
		}
		else if (type.equals("mapresult"))
		{
			showResultActivity(activeTitle.getIndex(intent.getIntExtra("position", 0)),
					intent.getIntExtra("offset", 0), bundle);
		}
		else if (type.equals("checkresult"))
		{
			int[] checked = intent.getIntArrayExtra("checkedordinals");
			// Missing ordinals give an empty vector, so the result screen never gets null.
			Vector ordinals = checked == null ? new Vector() : TypeConversions.intArrayToVector(checked);
			showCheckResultActivity(activeTitle.getIndex(intent.getIntExtra("position", 0)), ordinals,
					intent.getIntExtra("offset", 0), bundle);
		}
		else if (type.equals("toc"))
		{
			Toc toc = activeTitle.getToc();
			int[] path = intent.getIntArrayExtra("path");
			if (path == null)
			{
				showToc(toc, bundle);
			}
			else
			{
				// path[0] stands for the root; each further element is the child position one
				// level down.
				TocEntry entry = toc.getRoot();
				// For example, path {0, 2, 1} is the root's third child, then that entry's second
				// child. A position outside a level's children throws
				// ArrayIndexOutOfBoundsException.
				for (int i = 1; i < path.length; i++)
					entry = entry.getChildren()[path[i]];
				showTocLevel(entry, bundle);
			}
		}
		else if (type.equals("topic") || type.equals("form"))
		{
			Reference reference = activeTitle.createReference(intent.getStringExtra("url"), null);
			// -1 means no ordinal was passed. An anchor in the url wins over the ordinal.
			int ordinal = intent.getIntExtra("ordinal", -1);
			if (ordinal != -1 && !reference.hasAnchor())
				reference = reference.adjustFor(ordinal);
			if (type.equals("topic"))
				showTopic(reference, bundle);
			else
				showForm(reference, bundle);
		}
	}

	/**
	 * Starts the child screen with the given id, or brings back the one already running, and
	 * makes it the content of this group.
	 */
	public Activity getActivity(String id, Intent intent)
	{
		// This replaces the group's content with the child's window, so only one child screen is
		// visible at a time.
		Window window = getLocalActivityManager().startActivity(id, intent);
		setContentView(window.getDecorView());
		return getLocalActivityManager().getActivity(id);
	}

	private Activity showChild(String id, Class<?> screen, Bundle bundle)
	{
		Intent intent = new Intent(this, screen);
		if (bundle != null)
			intent.putExtras(bundle);
		return getActivity(id, intent);
	}

	public void setTitle(Title title)
	{
		this.title = title;
	}

	public Title getArtTitle()
	{
		return title;
	}

	/**
	 * Records the title now shown, and when a title is being opened (the "launch" flag) rather
	 * than returned to from the back stack, shows its splash screens first: the splash sequence of
	 * attribute 34, or else the single splash image of attribute 14.
	 */
	private void enterTitle(Bundle bundle)
	{
		Title activeTitle = controller.getActiveTitle();
		// The title is recorded before the early returns. Going back within the same title
		// therefore never shows the splash again.
		boolean newTitle = activeTitle != null && activeTitle != title;
		title = activeTitle;
		if (!newTitle || bundle == null || !bundle.getBoolean("launch")
				|| bundle.getBoolean("multisplashbackstackentry"))
			return;

		String splashSequenceUrl = activeTitle.getAttribute(34);
		// An empty or blank sequence url falls back to the single splash image.
		if (splashSequenceUrl != null && splashSequenceUrl.trim().length() > 0)
		{
			Intent intent = new Intent(this, TitleMultipleSplashActivity.class);
			intent.putExtra("multiplesplashtopicurl", splashSequenceUrl);
			intent.putExtra("launchfromhome", bundle.getBoolean("launchfromhome"));
			startActivity(intent);
		}
		else if (activeTitle.getAttribute(14) != null)
		{
			Intent intent = new Intent(this, TitleSplashActivity.class);
			intent.putExtra("delay", TITLE_SPLASH_DELAY);
			startActivity(intent);
		}
	}

	/**
	 * A title opened at an index or its contents asks for its legal text first when its policy
	 * says so; topics do this themselves.
	 */
	private void checkLegalPolicy(Bundle bundle)
	{
		if (bundle != null && bundle.getBoolean("legalPolicy"))
			controller.showLegalTopicDialog(controller.getActiveTitle());
	}

	public void showIndex(Index index, Bundle bundle)
	{
		String id;
		Class<?> screen;
		if (index.isMapIndex())
		{
			id = ID_MAPINDEX;
			screen = MapIndexActivity.class;
		}
		else if (index.isCheckIndex())
		{
			id = ID_CHECKINDEX;
			screen = CheckIndexActivity.class;
		}
		else
		{
			id = ID_INDEX;
			screen = IndexActivity.class;
		}
		// The title is recorded and any splash started before the child screen is shown.
		enterTitle(bundle);
		// This cast holds only while MapIndexActivity and CheckIndexActivity are IndexActivity
		// subclasses.
		IndexActivity activity = (IndexActivity)showChild(id, screen, bundle);
		activity.showIndex(index);
		// apply runs after showIndex so the bundle's saved state applies to the index just loaded.
		activity.apply(bundle);
		// The legal dialog comes last so it opens over the screen just shown.
		checkLegalPolicy(bundle);
	}

	public void showToc(Toc toc, Bundle bundle)
	{
		showTocLevel(toc.getRoot(), bundle);
	}

	public void showTocLevel(TocEntry tocEntry, Bundle bundle)
	{
		enterTitle(bundle);
		TocActivity activity = (TocActivity)showChild(ID_TOC, TocActivity.class, bundle);
		activity.showTocLevel(tocEntry);
		activity.apply(bundle);
		checkLegalPolicy(bundle);
	}

	public void showTopic(Reference reference, Bundle bundle)
	{
		enterTitle(bundle);
		TopicActivity activity = (TopicActivity)showChild(ID_TOPIC, TopicActivity.class, bundle);
		// A reused topic screen reads its title's settings first; leaving it for the search let go of
		// that title (ArtActivity.goToSmartSearch), and a link may lead to another title.
		activity.setArtTitle(reference.getTitle());
		activity.showReference(reference, bundle);
		activity.apply(bundle);
	}

	/**
	 * Popup topics open in their own window above the group.
	 */
	public void showPopupTopic(Reference reference, Bundle bundle)
	{
		Intent intent = new Intent(this, TopicPopupActivity.class);
		if (bundle != null)
			intent.putExtras(bundle);
		intent.putExtra("url", reference.getUrl());
		// The popup gets the section ordinal the controller picks for this reference, not an
		// ordinal from the bundle.
		intent.putExtra("ordinal", controller.getInitialSectionOrdinal(reference));
		startActivity(intent);
	}

	public void showForm(Reference reference, Bundle bundle)
	{
		enterTitle(bundle);
		FormActivity activity = (FormActivity)showChild(ID_FORM, FormActivity.class, bundle);
		activity.showReference(reference, bundle);
		activity.apply(bundle);
	}

	/**
	 * A search screen that is already running gets the new query through apply; a new one reads
	 * it from its starting intent.
	 */
	public void showSearch(Bundle bundle)
	{
		// This makes sure apply and the new screen's intent never see a null bundle.
		if (bundle == null)
			bundle = new Bundle();
		// This must be checked before showChild, which starts the screen if it is missing.
		boolean running = getLocalActivityManager().getActivity(ID_SEARCH) != null;
		SearchActivity activity = (SearchActivity)showChild(ID_SEARCH, SearchActivity.class, bundle);
		if (running)
			activity.apply(bundle);
	}

	public void showMapDrugActivity(Index index, int pillIndex, Bundle bundle)
	{
		enterTitle(bundle);
		MapDrugActivity activity = (MapDrugActivity)showChild(ID_MAPDRUG, MapDrugActivity.class, bundle);
		activity.showInteractingDrug(index, pillIndex);
		activity.apply(bundle);
	}

	public void showResultActivity(Index index, int pillIndex, Bundle bundle)
	{
		enterTitle(bundle);
		MapResultActivity activity = (MapResultActivity)showChild(ID_MAPRESULT, MapResultActivity.class,
				bundle);
		activity.showInteractionResult(index, pillIndex, bundle);
		activity.apply(bundle);
	}

	public void showCheckResultActivity(Index index, Vector ordinals, int listIndex, Bundle bundle)
	{
		enterTitle(bundle);
		CheckResultActivity activity = (CheckResultActivity)showChild(ID_CHECKRESULT,
				CheckResultActivity.class, bundle);
		activity.showMatchingTopics(index, ordinals, listIndex, bundle);
		activity.apply(bundle);
	}

	/**
	 * The menu every title screen starts from. Child screens hide what does not apply to them, add
	 * their own items and handle most of these; the rest end up in onOptionsItemSelected here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HOME, 0, "Home").setIcon(R.drawable.ic_menu_home);
		menu.add(0, MENU_INDEX, 0, "Index").setIcon(R.drawable.ic_menu_index);
		menu.add(0, MENU_LINK, 0, "SmartLink").setIcon(R.drawable.ic_menu_smartlink);
		menu.add(0, MENU_SEEALSO, 0, "See Also").setIcon(R.drawable.ic_menu_seealso);
		menu.add(0, MENU_SEARCH, 0, "Search").setIcon(R.drawable.ic_menu_smartsearch);
		menu.add(0, MENU_BOOKMARKS, 0, "Bookmarks").setIcon(R.drawable.bookmark);
		menu.add(0, MENU_HISTORY, 0, "History").setIcon(R.drawable.ic_menu_history);
		menu.add(0, MENU_CALCUNITS, 0, "Units").setIcon(R.drawable.calculator);
		menu.add(0, MENU_PREV, 0, "Previous").setIcon(R.drawable.goback);
		menu.add(0, MENU_NEXT, 0, "Next").setIcon(R.drawable.forward);
		menu.add(0, MENU_PDF_TOPIC, 0, "PDF").setIcon(R.drawable.pdf);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.about);
		return true;
	}

	/**
	 * Topic screens run this after their own settings, so only the items they never set are
	 * decided here, from the kind of screen in front.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		Activity current = getCurrentActivity();
		boolean topic = current instanceof TopicActivity;
		boolean form = current instanceof FormActivity;

		MenuItem item;
		// See Also appears only on topics and forms.
		if (!topic && !form)
		{
			item = menu.findItem(MENU_SEEALSO);
			if (item != null)
				item.setVisible(false);
		}
		// Previous and Next appear only on topics.
		if (!topic)
		{
			item = menu.findItem(MENU_PREV);
			if (item != null)
				item.setVisible(false);
			item = menu.findItem(MENU_NEXT);
			if (item != null)
				item.setVisible(false);
		}
		// Contents, index, topic and form screens decide the link item themselves.
		if (!(current instanceof TocActivity) && !(current instanceof IndexActivity) && !topic && !form)
		{
			item = menu.findItem(MENU_LINK);
			if (item != null)
				item.setVisible(TitleManager.getInstance().canLink());
		}
		// Units appears only on forms.
		item = menu.findItem(MENU_CALCUNITS);
		if (item != null)
			item.setVisible(form);

		// The PDF item opens the title's PDF from the contents and the topic's own PDF from a
		// topic.
		item = menu.findItem(MENU_PDF_TOPIC);
		if (item != null)
		{
			boolean hasPdf = false;
			Title activeTitle = controller.getActiveTitle();
			// The contents screen looks at the title's attribute 47. A blank value counts as no
			// PDF, as on topics.
			if (current instanceof TocActivity && activeTitle != null)
			{
				String pdf = activeTitle.getAttribute(47);
				hasPdf = pdf != null && pdf.trim().length() > 0;
			}
			else if (topic)
			{
				Topic currentTopic = ((TopicActivity)current).getTopic();
				if (currentTopic != null)
				{
					String pdf = currentTopic.getAttribute(Topic.ASSOCIATED_PDF_TOPIC_KEY);
					hasPdf = pdf != null && pdf.trim().length() > 0;
				}
			}
			item.setVisible(hasPdf);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		PanelController panelController = PanelController.getPanelController();
		switch (item.getItemId())
		{
		case MENU_HOME:
			new HomeAction(new AndroidElementFactory(panelController)).performAction();
			return true;
		case MENU_INDEX:
			// Reopens the title at its starting screen, with the screen left on the back stack.
			Title activeTitle = controller.getActiveTitle();
			if (activeTitle != null)
			{
				// Only screens that can describe themselves leave a back-stack entry. Others are
				// left without one.
				Activity shown = getCurrentActivity();
				if (shown instanceof HistoryProducer)
					controller.addBackstackEntry(((HistoryProducer)shown).createHistoryEntry());
				controller.showTitle(activeTitle, new Bundle());
			}
			return true;
		case MENU_SEARCH:
			Activity current = getCurrentActivity();
			// Title screens run their own search; any other screen opens the general search.
			if (current instanceof ArtActivity)
				((ArtActivity)current).performSearch();
			else
				controller.showSearch();
			return true;
		case MENU_BOOKMARKS:
			new BookmarkAction(panelController, null).performAction();
			return true;
		case MENU_HISTORY:
			new HistoryAction(panelController, null).performAction();
			return true;
		case MENU_ABOUT:
			panelController.aboutResourceAction();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Once the group closes, the controller opens title screens in a new group again.
	 */
	@Override
	public void finish()
	{
		// finish and onDestroy both unregister the group, but only if it is still the registered
		// one. A newer group therefore stays registered.
		if (controller != null && controller.getTitleActivity() == this)
			controller.setTitleActivity(null);
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		if (controller != null && controller.getTitleActivity() == this)
			controller.setTitleActivity(null);
		super.onDestroy();
	}
}
