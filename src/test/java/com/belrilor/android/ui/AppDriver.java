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

	public Activity launch() {
		String pkg = app().getPackageName();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		if (info == null) {
			throw new AssertionError("no LAUNCHER activity for " + pkg);
		}
		main.setClassName(pkg, info.activityInfo.name);
		return start(main);
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				top().pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			callers.add(stack.isEmpty() ? null : top().get());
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
			if (next != null && next.getComponent() != null) {
				start(next);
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
			top().resume();
		}
	}

	public void back() {
		Activity a = current();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	public void menu(int itemId) {
		shadowOf(current()).clickMenuItem(itemId);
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
		return id == 0 ? null : current().findViewById(id);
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
