/*
 * Base for every form element: a BrowserRect with a name, a default, an explanation, a result flag
 * and a bit field of layout flags, plus abstract hooks for sizing, layout, text and the value
 * passed to the calculator script.
 */
package com.belrilor.mdp.ui.browser.formbrowser;

import com.belrilor.mdp.ui.browser.BrowserRect;

public abstract class FormElement extends BrowserRect {
	public static final int LEFT_JUSTIFIED = 2;
	public static final int CENTER_JUSTIFIED = 1;
	public static final int RIGHT_JUSTIFIED = 4;
	protected static final int FULL_SCREEN_WIDTH = 16;
	protected static final int FULL_SPLIT_WIDTH = 32;
	protected static final int INPUT_FIELD = 256;
	protected static final int NUMERIC_FIELD = 512;
	/**
	 * Bits 0-3 hold justification (CENTER 1, LEFT 2, RIGHT 4) and 16 marks full screen width.
	 */
	protected int flags;
	protected String explaination;
	protected String defaultValue;
	protected boolean isResult;
	private String name;

	/**
	 * Storing a default also shows it through the subclass's setText.
	 */
	public void setDefault(String defaultValue) throws Exception {
		this.defaultValue = defaultValue;
		setText(this.defaultValue);
	}

	public FormElement(String name) {
		this.name = name;
		flags = LEFT_JUSTIFIED;
		this.explaination = null;
		this.defaultValue = null;
		this.isResult = false;
	}

	public String getName() {
		return this.name;
	}

	public void setJustification(int justify) {
		// Bits are ORed in and never cleared, and the 0xF mask keeps the width bits untouched;
		// since the constructor sets LEFT (2), a later RIGHT (4) leaves flags at 6.
		flags |= (justify & 0xF);
	}

	public boolean hasFullScreenWidth() {
		return ((flags & FULL_SCREEN_WIDTH) == FULL_SCREEN_WIDTH);
	}

	public abstract void setText(String text);

	public void setFullScreenWidth() {
		flags |= FULL_SCREEN_WIDTH;
	}

	public void setExplaination(String expl) {
		explaination = expl;
	}

	public boolean isAcceptableLayout() {
		return true;
	}

	public abstract int getMinimumWidth();

	public abstract int getMaximumWidth();

	public abstract void updateLayout();

	public abstract void layout(float width, float height);

	public abstract String getValueForCalculator();

	/**
	 * Calculate passes 0 instead of getValueForCalculator for elements with this flag.
	 */
	public void setResultElement(boolean isResult) {
		this.isResult = isResult;
	}

	public boolean isResultElement() {
		return this.isResult;
	}

	public abstract boolean canSqueeze();
}
