/*
 * A plain list entry that carries a Title alongside the base item's data and adds no behavior.
 */
package com.belrilor.android.ui.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.mdp.art.Title;

public class UnistallTitleImageListItem extends ImageListItem {

	private Title title;

	/**
	 * The description stays null, so hasAbout returns false.
	 */
	public UnistallTitleImageListItem(Intent intent, Drawable drawable,
			Drawable lcdrawable, String text, Title title) {
		super(intent, drawable, lcdrawable, text);
		this.title = title;
	}

	public Title getTitle() {
		return this.title;
	}
}
