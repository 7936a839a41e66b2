package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's activity manager for tests and for StartApp: starts the activities
 * that the app asks for, hands results back to their callers and destroys finished ones.
 */
public class AppDriver {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Activity> callers = new ArrayList<>();
	/** The intents the app handed to other apps (no component: browser, dialer, mail chooser), oldest first. */
	public final List<Intent> handedOut = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Copies each title folder of dir (DIR/DOCID/...) into the card's Belrilor folder and mounts the card. */
	public static void installTitles(File dir) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Path target = new File(Environment.getExternalStorageDirectory(), "Belrilor").toPath();
		Path source = dir.toPath();
		try (var files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Seeds the server hosts into the saved application state before the start (ApplicationStateImpl's file). */
	public static void setServer(String hostPort) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String key : new String[] {"WebServer", "StatServer", "OtaServer", "AccountServer"}) {
			lines.append("*\tS\t/Controller/").append(key).append('\t').append(hostPort).append('\n');
		}
		Files.write(new File(app().getFilesDir(), ApplicationStateImpl.FILENAME).toPath(),
				lines.toString().getBytes("UTF-8"), java.nio.file.StandardOpenOption.CREATE,
				java.nio.file.StandardOpenOption.APPEND);
	}

	/**
	 * The app's singletons that hold a Context, files or screens. Robolectric keeps static fields from
	 * one test to the next, where a real start is a new process: launch() clears these first.
	 */
	private static final String[][] SINGLETONS = {
			{ "com.belrilor.android.ui.Controller", "controller" },
			{ "com.belrilor.android.ui.HomeActivity", "launcherModelOwner" },
			{ "com.belrilor.android.ui.SettingsActivity", "mController" },
			{ "com.belrilor.android.ui.launcher.LauncherModel", "sModel" },
			{ "com.belrilor.android.ui.branding.PanelController", "panelController" },
			{ "com.belrilor.android.ui.home.ImageListItem", "drawables" },
			{ "com.belrilor.android.ui.home.ImageListItem", "launcherIcons" },
			{ "com.belrilor.mdp.art.TitleManager", "titleManager" },
			{ "com.belrilor.mdp.art.TitleManager", "emailMeManager" },
			{ "com.belrilor.mdp.art.TitleManager", "emailAttachmentManager" },
			{ "com.belrilor.mdp.art.TitleManager", "trackingManager" },
			{ "com.belrilor.mdp.art.NotificationManager", "notificationManager" },
			{ "com.belrilor.mdp.medalerts.NativeMedAlertManager", "instance" },
			{ "com.belrilor.mdp.ui.branding.ColorContext", "sharedContext" } };
	// The ad platform's singletons (RSAdControl, RSStatsHandler) stay: the earlier process's stats threads
	// still post through them.

	/** Seeds one global value of the saved application state (type S, B, I or L, as ApplicationStateImpl writes it). */
	public static void setState(String type, String key, String value) throws IOException {
		Files.write(new File(app().getFilesDir(), ApplicationStateImpl.FILENAME).toPath(),
				("*\t" + type + "\t" + key + "\t" + value + "\n").getBytes("UTF-8"),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** Starts the app as a new process would: no singletons left from before, the Application created again. */
	public static void newProcess() {
		for (String[] s : SINGLETONS) {
			try {
				java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("no static " + s[0] + "." + s[1], e);
			}
		}
		app().onCreate();
	}

	/**
	 * Starts the launcher activity in a new process (see newProcess). Earlier screens are left first (the
	 * user goes home: the top one pauses and stops) and then dropped with their process.
	 */
	public Activity launch() {
		if (!stack.isEmpty()) {
			try {
				top().pause().stop();
			} catch (RuntimeException alreadyPaused) {
				// nothing to leave
			}
			settle();
		}
		newProcess();
		stack.clear();
		callers.clear();
		String pkg = app().getPackageName();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		if (info == null) {
			throw new AssertionError("no LAUNCHER activity for " + pkg);
		}
		main.setClassName(pkg, info.activityInfo.name);
		return start(main);
	}

	/** Launches, accepts the licence agreement and closes the release notes if they show. */
	public void launchToHome() {
		launch();
		click(view("accept"));
		if (view("close") != null) {
			click(view("close"));
		}
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				top().pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			// the splash starts nothing: what opens while it shows (the EULA) was started by the screen below it
			int from = stack.size() - 1;
			if (from > 0 && stack.get(from).get() instanceof SplashActivity) {
				from--;
			}
			callers.add(from < 0 ? null : stack.get(from).get());
			stack.add(c);
			c.setup();
			settle();
			return current();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Runs the main looper and follows started and finished activities until nothing changes. */
	public void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		for (int round = 0; round < 400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app()).getNextStartedActivity();
			// another app's component (a launch intent for a companion app) is handed out like an implicit intent
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app().getPackageName())) {
				start(next);
				continue;
			}
			if (next != null) {
				handedOut.add(next);
				continue;
			}
			if (!stack.isEmpty() && top().get().isFinishing()) {
				finishTop();
				continue;
			}
			if (current() instanceof SplashActivity && System.currentTimeMillis() < deadline) {
				// start-up runs on its own thread and a timer while the splash shows
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				continue;
			}
			return;
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		Activity caller = callers.remove(callers.size() - 1);
		Activity a = done.get();
		done.pause().stop().destroy();
		if (caller != null && !caller.isFinishing()) {
			try {
				shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			} catch (RuntimeException notForResult) {
				// started with startActivity(): no result to hand back
			}
			// back in front, the screen's window gets the focus again, as on a device
			top().resume().windowFocusChanged(true);
		}
	}

	/** Presses Back; in an ActivityGroup its current child gets the key, as the focused screen would. */
	public void back() {
		key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		key(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Holds Back: the key goes down, repeats once (as a long press does) and comes up. */
	public void holdBack() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(down);
		key(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1));
		key(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Sends a key to the showing dialog, else to the screen (an ActivityGroup's current child). */
	public void key(KeyEvent event) {
		if (dialog() != null && ownedByCurrent(dialog())) {
			dialog().dispatchKeyEvent(event);
			settle();
			return;
		}
		Activity a = current();
		if (a instanceof android.app.ActivityGroup && ((android.app.ActivityGroup) a).getCurrentActivity() != null) {
			a = ((android.app.ActivityGroup) a).getCurrentActivity();
		}
		a.dispatchKeyEvent(event);
		settle();
	}

	/** Whether the dialog shows over the current screen (or its ActivityGroup child), not over one below it. */
	private boolean ownedByCurrent(android.app.Dialog dialog) {
		android.content.Context c = dialog.getContext();
		while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		return !(c instanceof Activity) || c == current() || ((Activity) c).getParent() == current();
	}

	/** Picks an options-menu item; in an ActivityGroup its current child gets it, as the menu key would. */
	public void menu(int itemId) {
		Activity a = current();
		if (a instanceof android.app.ActivityGroup && ((android.app.ActivityGroup) a).getCurrentActivity() != null) {
			a = ((android.app.ActivityGroup) a).getCurrentActivity();
		}
		shadowOf(a).clickMenuItem(itemId);
		settle();
	}

	public void click(View v) {
		if (v == null) {
			throw new AssertionError("no such view");
		}
		v.performClick();
		settle();
	}

	public View view(String idName) {
		int id = current().getResources().getIdentifier(idName, "id", app().getPackageName());
		View v = id == 0 ? null : current().findViewById(id);
		// the screens an ActivityGroup hosts are root namespaces of their own, which findViewById doesn't enter
		if (v == null && id != 0 && current() instanceof android.app.ActivityGroup) {
			Activity child = ((android.app.ActivityGroup) current()).getLocalActivityManager().getCurrentActivity();
			v = child == null ? null : child.findViewById(id);
		}
		return v;
	}

	/** The first visible view showing exactly this text, or null. */
	public View text(String text) {
		View found = dialog() == null ? null : find(dialog().getWindow().getDecorView(), text);
		return found != null ? found : find(current().getWindow().getDecorView(), text);
	}

	/** The dialog showing over the current screen, or null. */
	public static android.app.Dialog dialog() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps row n of the first visible list of the showing dialog, else of the current screen. */
	public void row(int n) {
		AdapterView<?> list = dialog() == null ? null : firstList(dialog().getWindow().getDecorView());
		if (list == null) {
			list = firstList(current().getWindow().getDecorView());
		}
		if (list == null) {
			throw new AssertionError("no list on " + current());
		}
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
		settle();
	}

	/** Holds row n of the first visible list of the showing dialog, else of the screen: its context menu shows. */
	public void longPress(int n) {
		AdapterView<?> list = dialog() == null ? null : firstList(dialog().getWindow().getDecorView());
		if (list == null) {
			list = firstList(current().getWindow().getDecorView());
		}
		if (list == null) {
			throw new AssertionError("no list on " + current());
		}
		list.showContextMenuForChild(list.getChildAt(n - list.getFirstVisiblePosition()));
		settle();
	}

	/**
	 * Runs an action that ends with System.exit: the exit is stopped, and the app goes on as a new process
	 * (earlier screens gone, activities the action started still to come). Fails if the action doesn't exit.
	 */
	@SuppressWarnings("removal")
	public void expectExit(Runnable action) {
		final class Exit extends SecurityException {
		}
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		boolean exited = false;
		try {
			action.run();
		} catch (Exit e) {
			exited = true;
		} finally {
			System.setSecurityManager(before);
		}
		if (!exited) {
			throw new AssertionError("no System.exit");
		}
		newProcess();
		stack.clear();
		callers.clear();
		settle();
	}

	/** Taps the row of the first visible list (as row(n)) that shows this text. */
	public void row(String text) {
		AdapterView<?> list = dialog() == null ? null : firstList(dialog().getWindow().getDecorView());
		if (list == null) {
			list = firstList(current().getWindow().getDecorView());
		}
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				row(list.getFirstVisiblePosition() + i);
				return;
			}
		}
		throw new AssertionError("no row \"" + text + "\" in\n" + screen());
	}

	/** Settles until the condition holds (work done on other threads posts back), at most 10 s. */
	public void await(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on\n" + screen());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The HTML the BrowserView with this id shows, once its layout thread is done. */
	public String page(String idName) {
		com.belrilor.android.ui.browser.BrowserView v = (com.belrilor.android.ui.browser.BrowserView) view(idName);
		await(() -> !v.getBrowser().isLoading());
		try {
			java.lang.reflect.Field text = com.belrilor.mdp.ui.browser.AbstractBrowser.class.getDeclaredField("text");
			text.setAccessible(true);
			return (String) text.get(v.getBrowser());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Follows link n (0 = the first) of the BrowserView with this id with the D-pad, as a keyboard user does. */
	public void followLink(String idName, int n) {
		com.belrilor.android.ui.browser.BrowserView v = (com.belrilor.android.ui.browser.BrowserView) view(idName);
		await(() -> !v.getBrowser().isLoading());
		View inner = v.getInnerView();
		for (int i = 0; i <= n; i++) {
			inner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		inner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		settle();
	}

	public static AdapterView<?> firstList(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof android.widget.AbsListView) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AdapterView<?> found = firstList(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible views of the current screen, one a line, with their id names and texts. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity a = current();
		if (a == null) {
			return "(no activity)\n";
		}
		out.append("== ").append(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\"\n");
		dump(a.getWindow().getDecorView(), 0, out);
		if (dialog() != null) {
			out.append("  [dialog]\n");
			dump(dialog().getWindow().getDecorView(), 1, out);
		}
		android.view.Menu menu = shadowOf(a).getOptionsMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					out.append("  [menu ").append(menu.getItem(i).getItemId()).append("] ").append(menu.getItem(i).getTitle()).append('\n');
				}
			}
		}
		return out.toString();
	}

	private static void dump(View v, int depth, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		String idName = null;
		if (v.getId() != View.NO_ID) {
			try {
				idName = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				idName = null;
			}
		}
		boolean shown = idName != null || (v instanceof TextView && ((TextView) v).getText().length() > 0);
		if (shown) {
			out.append("  ".repeat(depth + 1)).append(v.getClass().getSimpleName());
			if (idName != null) {
				out.append(" #").append(idName);
			}
			if (v instanceof TextView) {
				out.append(" \"").append(((TextView) v).getText()).append('"');
			}
			out.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), shown ? depth + 1 : depth, out);
			}
		}
	}
}
