package com.belrilor.android.ui;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest2 {
	private final AppDriver d = new AppDriver();

	@Test
	public void explore() throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		android.webkit.WebView web = (android.webkit.WebView) d.view("webview");
		d.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		System.out.println("XX0 " + shadowOf(web).getLastLoadedUrl());
		d.click(d.view("close"));
		d.menu(24);
		System.out.println("XX1 " + d.screen());
		d.launch();
		System.out.println("XX2 " + d.screen());
		d.click(d.text("Sample Title"));
		System.out.println("XX3 " + d.screen());
		d.launch();
		d.menu(6);
		d.launch();
		System.out.println("XX4 " + d.screen());
		d.back();
		d.menu(5);
		d.launch();
		System.out.println("XX5 " + d.screen());
		d.click(d.view("close"));
		d.menu(22);
		System.out.println("XX5b " + d.screen());
		d.expectExit(() -> d.back());
		System.out.println("XX6 " + d.screen() + Controller.getController().getApplicationState().getGlobalString("wallpaper"));
	}
}
