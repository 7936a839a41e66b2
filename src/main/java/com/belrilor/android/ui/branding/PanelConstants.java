/*
 * Shared constants for the panel screens: activity result codes, popup button ids and labels,
 * splash and display-policy keys, and a table mapping title codes to drawable icons.
 */
package com.belrilor.android.ui.branding;

import com.belrilor.android.ui.R;

import java.util.Hashtable;

public interface PanelConstants {
	// controller results codes
	public static final int PANEL_SPLASH_DONE_RESULT_CODE = 23;
	public static final int POPUP_SPLASH_DONE_RESULT_CODE = 24;
	public static final int APPLICATION_SPLASH_DONE_RESULT_CODE = 25;
	public static final int ACTION_SPLASH_DONE_RESULT_CODE = 26;
	public static final int PANEL_MENU_GROUP_ID = 1;

	// popup dialog constants
	public final static int EULA_MESSAGE_ACCEPT_BUTTON_ID = 1;
	public final static String EULA_MESSAGE_ACCEPT_BUTTON = "Accept";
	public final static int EULA_MESSAGE_DECLINE_BUTTON_ID = 2;
	public final static String EULA_MESSAGE_DECLINE_BUTTON = "Decline";
	public final static int EULA_MESSAGE_OK_BUTTON_ID = 3;
	public final static String EULA_MESSAGE_OK_BUTTON = "OK";

	// display policy constants
	public final static String SPLASH_FREQUENCY_ALWAYS = "splash_frequency_always";
	public final static String SPLASH_FREQUENCY_ONCE = "splash_frequency_once";

	// splash constants
	public final static String SPLASH_FREQUENCY_KEY = "/Title/SplashElement/";
	public final static String SPLASH_CLICK_WILL_CLOSE = "clickwillclose";
	public final static String SPLASH_AUTO_CLOSE_DURATION = "autocloseduration";
	public final static String SPLASH_MIN_DURATION = "minduration";
	public final static String SPLASH_RESULT_CODE = "resultcode";

	// missing resource
	public static final String KEY_MISSING_MESSAGE_ELEMENT = "missingmessageelement";
	public static final String DEFAULT_MISSING_MESSAGE = "Resource is not available.";

	/**
	 * A raw Hashtable filled in an instance initializer of an anonymous subclass, which is why the
	 * serial warning is suppressed. Keys are title code strings and values are boxed drawable ids;
	 * several codes share one drawable. A lookup of an unlisted code returns null, so callers need
	 * their own default.
	 */
	@SuppressWarnings("serial")
	public static final Hashtable HASHTABLE_TITLE_ICON_IMAGE_NAME = new Hashtable() {
		{

			put("k000", new Integer(R.drawable.item)); // 0
			put("katr", new Integer(R.drawable.item)); // 1
			put("kcal", new Integer(R.drawable.item_tools)); // 2
			put("kclc", new Integer(R.drawable.item_tools)); // 3
			put("kcme", new Integer(R.drawable.item_cme)); // 4
			put("kcmp", new Integer(R.drawable.item_tools)); // 5
			put("kdir", new Integer(R.drawable.item_411)); // 6
			put("kdrg", new Integer(R.drawable.item_drugs)); // 7
			put("kfct", new Integer(R.drawable.item_clinical)); // 8
			put("kgroup", new Integer(R.drawable.item_group)); // 9
			put("kicd", new Integer(R.drawable.item_coding)); // 10
			put("klab", new Integer(R.drawable.item_lab)); // 11
			put("kprc", new Integer(R.drawable.item_coding)); // 12

		}
	};
}
