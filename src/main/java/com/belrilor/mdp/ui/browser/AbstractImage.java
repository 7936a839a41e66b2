/*
 * Image whose size can be read both unscaled and after a scale factor.
 */
package com.belrilor.mdp.ui.browser;

public interface AbstractImage {
	void setScale(float scale);

	float getScaledWidth();

	float getScaledHeight();

	int getWidth();

	int getHeight();

}
