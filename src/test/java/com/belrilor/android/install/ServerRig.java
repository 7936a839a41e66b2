package com.belrilor.android.install;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.stubs.ReplacementServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;

/**
 * Test helper for the account, install and update jobs: the replacement server on a free loopback
 * port over a temporary folder (the app's server hosts point at it), the sample title on the card
 * with a home panel of install actions, state seeded before the launch, and waiting for the app's
 * background threads. Call stop() at the end.
 */
public final class ServerRig {
	/**
	 * The one account the server accepts; tests sign in with USER and PASSWORD.
	 */
	public static final String USER = "reader@example.com";
	public static final String PASSWORD = "secret";

	/** The home panel of the installed sample: one item each for these panel actions. */
	public static final String HOME_PANEL = "<panel_element><tab_element><name>Home</name>\n"
			+ item("Free Resources", "<free_resources_action/>")
			+ item("Update Resources", "<update_resources_action/>")
			+ item("Uninstall", "<uninstall_action><doc_id>ZTSTDATA</doc_id><individual_uninstall/></uninstall_action>")
			+ item("Store", "<show_universe_action/>")
			+ "</tab_element></panel_element>\n";

	public final File folder;
	public final ReplacementServer server;
	public final AppDriver d = new AppDriver();

	public ServerRig() throws IOException {
		folder = Files.createTempDirectory("server").toFile();
		// Port 0 lets the system pick a free port, read back with getPort.
		server = new ReplacementServer(0, folder, USER, PASSWORD);
		server.start();
		// Set after start, once the port is known.
		AppDriver.setServer("127.0.0.1:" + server.getPort());
		// a card and a device memory with room for downloads
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	/** A home panel item showing name, with the action's XML. */
	public static String item(String name, String action) {
		return "<display_element><name>" + name + "</name>" + action + "</display_element>\n";
	}

	/** The sample title (ZTSTDATA, version 1.0.0) on the card, with HOME_PANEL. */
	public ServerRig sampleInstalled() throws IOException {
		return sampleInstalled(HOME_PANEL);
	}

	/** The sample title on the card with this home panel. */
	public ServerRig sampleInstalled(String homePanel) throws IOException {
		// A fresh folder per call keeps titles of separate calls apart.
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir, new TitleWriter.Variant().homePanel(homePanel));
		AppDriver.installTitles(dir);
		return this;
	}

	/** The account the server knows, stored as verified. */
	public ServerRig signedIn() throws IOException {
		// The three values as stored after verification; Valid true spares the tests the account
		// screen.
		return global("/RegistrationScreen/User", "S", USER).global("/RegistrationScreen/Password", "S", PASSWORD)
				.global("/RegistrationScreen/Valid", "B", "true");
	}

	/** A global value (type S, B, I or L) of the saved application state. */
	public ServerRig global(String key, String type, String value) throws IOException {
		// Seeded state; call before home() or launch so the app reads it at start.
		AppDriver.setState(type, key, value);
		return this;
	}

	/**
	 * A zip of the sample title (with HOME_PANEL) on the server, as creatorId + "DATA" with its 12-letter display
	 * name and version; the server lists it as free when free is set.
	 */
	public ServerRig serverTitle(String creatorId, String name12, String version, boolean free) throws IOException {
		File title = TitleWriter.writeSample(Files.createTempDirectory("zip").toFile(), new TitleWriter.Variant().homePanel(HOME_PANEL));
		File cfg = new File(title, "install.cfg");
		// ISO-8859-1 maps each byte to one char and back, so the file's bytes survive and offsets
		// stay byte offsets.
		String data = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.ISO_8859_1);
		// Replaces the four characters at offsets 4 to 7 with creatorId, so creatorId must be
		// exactly four letters, such as "ZFRE".
		data = data.substring(0, 4) + creatorId + data.substring(8);
		// Replaced in place; the tests pass 12-character names such as "Free Sampler".
		data = data.replace(TitleWriter.DISPLAY_NAME, name12);
		Files.write(cfg.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(title, "version.txt").toPath(), version.getBytes(StandardCharsets.ISO_8859_1));
		new File(folder, "titles").mkdirs();
		// The zip is named creatorId-version, e.g. titles/ZTST-1.1.0.zip.
		TitleWriter.writeZip(title, new File(folder, "titles/" + creatorId + "-" + version + ".zip"));
		if (free) {
			// Files.write replaces free.txt, so only the last title marked free is listed.
			write("free.txt", creatorId + "DATA\n");
		}
		return this;
	}

	/** A file of the server's folder. */
	public ServerRig write(String name, String text) throws IOException {
		File f = new File(folder, name);
		// Creates subfolders such as reader/ for "reader/version.txt".
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * The saved last screen, as a screen whose history entry keeps no state leaves it, for the next
	 * start to reopen.
	 */
	public ServerRig lastScreen(Class<?> entryClass) throws IOException {
		File file = new File(AppDriver.app().getDir("Belrilor", 0), "CRSRDATA/currentscreen.cur");
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The fields are written in the order the app reads them: id, two ints, then the entry
			// class name.
			out.writeUTF("CRSRDATA");
			out.writeInt(5);
			out.writeInt(1);
			out.writeUTF(entryClass.getName());
		}
		return this;
	}

	/** The folder of an installed title on the card. */
	public static File card(String docId) {
		return new File(Environment.getExternalStorageDirectory(), "Belrilor/" + docId);
	}

	/** Launches, accepts the licence agreement and closes the release notes: the home screen. */
	public AppDriver home() {
		// The licence agreement and then the release notes show at launch; both must be dismissed
		// in this order.
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		return d;
	}

	/** Settles until the condition holds (the app's threads post back); false after 60 s. */
	public boolean until(BooleanSupplier condition) {
		// A 60000 ms limit, measured from the first check.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			// Settles before each check so work posted by the app's threads has run.
			d.settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Checked after the condition, so a condition met at the deadline still counts.
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag; the wait still runs until the condition or the
				// deadline.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** As until, failing with the screen when the condition doesn't come. */
	public void await(BooleanSupplier condition) {
		if (!until(condition)) {
			// The failure message carries the screen and dialog texts seen at the deadline.
			throw new AssertionError("timed out on\n" + d.screen() + dialogText());
		}
	}

	/** Waits for a showing dialog that shows this text; returns all its texts. */
	public String dialogWith(String part) {
		await(() -> dialogText().contains(part));
		// Read again after the wait, returning every text of the dialog.
		return dialogText();
	}

	/** Waits until no progress dialog ("...ing ...") shows. */
	public void checked() {
		// (?s) lets .* cross the newlines between the dialog's texts.
		await(() -> !dialogText().matches("(?s).*(Retrieving|Verifying|Registering|Applying).*"));
	}

	/** The texts of the showing dialog, one a line ("" when none shows). */
	public static String dialogText() {
		Dialog dialog = AppDriver.dialog();
		StringBuilder sb = new StringBuilder();
		if (dialog != null) {
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Invisible views and all their children are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The first visible view of this class in v, or null. */
	public static <T extends View> T first(View v, Class<T> cls) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		// Searches depth first, children in order, so the first match in layout order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the button of the showing dialog (or the view of the screen) that shows label. */
	public void tap(String label) {
		d.click(d.text(label));
	}

	/** Types text into the view with this id. */
	public void type(String idName, String text) {
		((TextView) d.view(idName)).setText(text);
	}

	public void stop() {
		server.stop();
	}
}
