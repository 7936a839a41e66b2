package com.belrilor.android.install;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.stubs.ReplacementServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the account, install and update jobs: the replacement server on a free loopback
 * port over a temporary folder, the sample title on the card, the app's state seeded before the
 * launch, and waiting for the app's background threads.
 */
public final class ServerRig {
	public static final String USER = "reader@example.com";
	public static final String PASSWORD = "secret";

	public final File folder;
	public final File titles;
	public final ReplacementServer server;
	public final AppDriver d = new AppDriver();

	public ServerRig() throws IOException {
		folder = Files.createTempDirectory("server").toFile();
		titles = Files.createTempDirectory("titles").toFile();
		new File(folder, "titles").mkdirs();
		server = new ReplacementServer(0, folder, USER, PASSWORD);
		server.start();
		AppDriver.setServer(host());
		// a card and a device memory with room for downloads (400 MB each)
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	public String host() {
		return "127.0.0.1:" + server.getPort();
	}

	/** The home panel of the installed sample: an item for each account, install and update action. */
	public static final String HOME_PANEL = "<panel_element><tab_element><name>Home</name>\n"
			+ item("Free Resources", "<free_resources_action/>")
			+ item("Update Resources", "<update_resources_action/>")
			+ item("Uninstall", "<uninstall_action><doc_id>ZTSTDATA</doc_id><individual_uninstall/></uninstall_action>")
			+ item("Store", "<show_universe_action/>")
			+ "</tab_element></panel_element>\n";

	private static String item(String name, String action) {
		return "<display_element><name>" + name + "</name>" + action + "</display_element>\n";
	}

	/** The sample title on the card (ZTSTDATA, version 1.0.0) with HOME_PANEL. */
	public ServerRig sampleInstalled() throws IOException {
		TitleWriter.writeSample(titles, new TitleWriter.Variant().homePanel(HOME_PANEL));
		AppDriver.installTitles(titles);
		return this;
	}

	/** The account the server knows, stored as verified. */
	public ServerRig signedIn() throws IOException {
		return global("/RegistrationScreen/User", "S", USER).global("/RegistrationScreen/Password", "S", PASSWORD)
				.global("/RegistrationScreen/Valid", "B", "true");
	}

	/** Appends a global value (type S, B, I or L) to the saved application state. */
	public ServerRig global(String key, String type, String value) throws IOException {
		AppDriver.setState(type, key, value);
		return this;
	}

	/**
	 * Puts a zip of the sample title on the server as docId (its install.cfg's creator id
	 * changed) at the given version.
	 */
	public File serverTitle(String creatorId, String version) throws IOException {
		File dir = Files.createTempDirectory("zip").toFile();
		File title = TitleWriter.writeSample(dir);
		File cfg = new File(title, "install.cfg");
		byte[] data = Files.readAllBytes(cfg.toPath());
		System.arraycopy(creatorId.getBytes(StandardCharsets.ISO_8859_1), 0, data, 4, 4);
		Files.write(cfg.toPath(), data);
		Files.write(new File(title, "version.txt").toPath(), version.getBytes(StandardCharsets.ISO_8859_1));
		return TitleWriter.writeZip(title, new File(folder, "titles/" + creatorId + "-" + version + ".zip"));
	}

	public void write(String name, String text) throws IOException {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Launches, accepts the licence agreement and closes the release notes: the home screen. */
	public AppDriver home() {
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		return d;
	}

	/** Runs the main looper and follows activities until the condition holds (at most 20 s). */
	public boolean until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			d.settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return false;
	}

	/** Waits for a showing dialog that contains the text; returns the dialog's texts. */
	public String dialogWith(String part) {
		until(() -> dialogText().contains(part));
		return dialogText();
	}

	/** All texts of the showing dialog, one a line ("" when none shows). */
	public static String dialogText() {
		Dialog dialog = AppDriver.dialog();
		StringBuilder sb = new StringBuilder();
		if (dialog != null) {
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Taps the dialog's button showing label. */
	public void tapDialog(String label) {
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
