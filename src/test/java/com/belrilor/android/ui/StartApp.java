package com.belrilor.android.ui;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, for a person (not a test: surefire's default includes skip it).
 * mvn -q test -Dtest=StartApp [-Dtitles=DIR|sample] [-Dserver=HOST:PORT] [-Dtaps=accept,text:Sample Title,back]
 * -Dtitles: a folder of title folders (DIR/DOCID/install.cfg ...) copied to the card's Belrilor folder first;
 * "sample" writes TitleWriter's small title. -Dserver: the server hosts, saved before the start.
 * -Dtaps: comma-separated; a view id name, text:LABEL (the view showing LABEL), row:N (row N of the first
 * list), menu:ID (an options-menu item id, see MenuIds), back. The screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// With no -Dtitles, nothing is installed and the card is used as it is.
		String titles = System.getProperty("titles", "");
		if (titles.equals("sample")) {
			File dir = java.nio.file.Files.createTempDirectory("titles").toFile();
			TitleWriter.writeSample(dir);
			AppDriver.installTitles(dir);
		} else if (!titles.isEmpty()) {
			AppDriver.installTitles(new File(titles));
		}
		String server = System.getProperty("server", "");
		if (!server.isEmpty()) {
			AppDriver.setServer(server);
		}
		AppDriver driver = new AppDriver();
		driver.launch();
		StringBuilder out = new StringBuilder(driver.screen());
		// An absent -Dtaps splits into one empty string, which is skipped below, so only the start
		// screen is printed.
		for (String tap : System.getProperty("taps", "").split(",")) {
			tap = tap.trim();
			if (tap.isEmpty()) {
				continue;
			}
			if (tap.equals("back")) {
				driver.back();
			} else if (tap.startsWith("menu:")) {
				// 5 is the length of "menu:". A value that is not a number throws
				// NumberFormatException and ends the run.
				driver.menu(Integer.parseInt(tap.substring(5)));
			} else if (tap.startsWith("row:")) {
				driver.row(Integer.parseInt(tap.substring(4)));
			} else if (tap.startsWith("text:")) {
				driver.click(driver.text(tap.substring(5)));
			} else {
				driver.click(driver.view(tap));
			}
			out.append("-- after ").append(tap).append(":\n").append(driver.screen());
		}
		// The output is printed once, after the last tap, so a failing tap throws before anything
		// is printed.
		System.out.print(out);
		System.out.flush();
	}
}
