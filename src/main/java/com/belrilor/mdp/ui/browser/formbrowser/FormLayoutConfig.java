package com.belrilor.mdp.ui.browser.formbrowser;

/**
 * What FormLayoutManager needs to know about the screen a form is laid out
 * on: its width in pixels.
 */
public class FormLayoutConfig {
	/**
	 * The width in pixels; it is public and can be changed after construction.
	 */
	public int screenWidth;

	public FormLayoutConfig(int screenWidth) {
		this.screenWidth = screenWidth;
	}
}
