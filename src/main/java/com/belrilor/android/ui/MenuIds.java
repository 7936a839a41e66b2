/*
 * Integer ids for menu items, each an offset from Menu.FIRST, so the ids run one after another
 * from Menu.FIRST to Menu.FIRST + 29 with no two alike.
 */
package com.belrilor.android.ui;

import android.view.Menu;

public interface MenuIds {
	/**
	 * A new entry should take the next unused offset, because two items sharing an id could not be
	 * told apart when a selection is handled by id.
	 */
	int MENU_HOME = Menu.FIRST;
	int MENU_INDEX = Menu.FIRST + 1;
	int MENU_LINK = Menu.FIRST + 2;
	int MENU_HISTORY = Menu.FIRST + 3;
	int MENU_ABOUT = Menu.FIRST + 4;
	int MENU_SETTINGS = Menu.FIRST + 5;
	int MENU_SEEALSO = Menu.FIRST + 6;
	int MENU_SHOWALL = Menu.FIRST + 7;
	int MENU_CLEAR = Menu.FIRST + 8;
	int MENU_BOOKMARKS = Menu.FIRST + 9;
	int MENU_FONTSIZE = Menu.FIRST + 10;
	int MENU_CALCUNITS = Menu.FIRST + 11;
	int MENU_REFRESH = Menu.FIRST + 12;
	int MENU_CLOSE = Menu.FIRST + 13;
	int MENU_SEARCH = Menu.FIRST + 14;
	int MENU_NEW_RESOURCE = Menu.FIRST + 15;
	int MENU_RESETID = Menu.FIRST + 16;
	int MENU_ADD = Menu.FIRST + 17;
	int MENU_DELETE = Menu.FIRST + 18;
	int MENU_OPEN = Menu.FIRST + 19;
	int MENU_EDIT = Menu.FIRST + 20;
	int MENU_WALLPAPER_SETTINGS = Menu.FIRST + 21;
	int MENU_SET_ALL_SHORTCUT_LISTVIEW = Menu.FIRST + 22; 
	int MENU_SET_ALL_SHORTCUT_GRIDVIEW = Menu.FIRST + 23;
	int MENU_FAVORITES_QUICK_ACCESS = Menu.FIRST + 24;
	int MENU_ISI = Menu.FIRST + 25;
	int MENU_PI = Menu.FIRST + 26;
	int MENU_NEXT = Menu.FIRST + 27;
	int MENU_PREV = Menu.FIRST + 28;
	int MENU_PDF_TOPIC = Menu.FIRST + 29;
}
