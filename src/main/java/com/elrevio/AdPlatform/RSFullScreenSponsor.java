package com.elrevio.AdPlatform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The content of a full-screen unit: its image over the whole view, the seconds left in the top
 * right corner, and a close button in the top left when the unit asks for one. It is placed in an
 * RSAdView, which runs the countdown and is told when the user closes the unit.
 */
public class RSFullScreenSponsor extends RelativeLayout {

	private RSAdUnit sponsorUnit;
	private ImageView creativeView;
	private TextView countdownText;
	private boolean isDisplaying = false;
	/**
	 * Field initializers run after the super constructor, so getResources already works here.
	 */
	private Resources r = getResources();

	public RSFullScreenSponsor(Context context) {
		super(context);

		creativeView = new ImageView(context);
		// FIT_XY stretches the creative to fill the view, ignoring its aspect ratio.
		creativeView.setScaleType(ImageView.ScaleType.FIT_XY);
		creativeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added first, so the countdown and close button added later draw above the image.
		this.addView(creativeView);

		countdownText = new TextView(context);
		LayoutParams countdownLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		countdownLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		countdownLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		countdownText.setLayoutParams(countdownLP);
		countdownText.setPadding(10, 5, 10, 5);
		countdownText.setGravity(Gravity.CENTER);
		countdownText.setTextColor(Color.WHITE);
		countdownText.setShadowLayer(1, 1, 1, Color.BLACK);
		countdownText.setTypeface(Typeface.DEFAULT_BOLD);
		this.addView(countdownText);
	}

	/**
	 * Shows the creative for the unit and the full display time of the unit.
	 */
	public void setSponsorCreative(RSAdUnit unit, Drawable creative) {
		sponsorUnit = unit;
		creativeView.setImageDrawable(creative);
		// The cast to int drops any fraction of the duration.
		countdownText.setText(Integer.toString((int)unit.displayDuration));

		// Only a displayClose of exactly 1 adds a close button; any other value leaves the unit
		// without one.
		if (unit.displayClose == 1)
		{
			Button closeButton = new Button(this.getContext());
			closeButton.setBackgroundResource(RSAdControl.getResourceIdByName(this.getContext().getPackageName().toString(), "drawable", "sponsorx"));
			// The cast applies to the density before multiplying, so a density of 1.5 gives a 30
			// px button, not 45.
			LayoutParams closeButtonLP = new LayoutParams((int) r.getDisplayMetrics().density * 30, (int) r.getDisplayMetrics().density * 30);
			closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButton.setLayoutParams(closeButtonLP);
			this.addView(closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Countdown updates stop before the parent is told, so a tick arriving after
					// dismissal leaves the text alone.
					setIsDisplaying(false);
					((RSAdView) getParent()).alertHostviewOfFullDismiss(sponsorUnit);
				}
			});
		}
	}

	/**
	 * isDisplaying starts false, so the countdown stays at the full duration until this is set
	 * true.
	 */
	public void setIsDisplaying(boolean displaying) {
		isDisplaying = displaying;
	}

	/**
	 * Shows the seconds left; ignored once the unit is no longer displayed.
	 */
	public void refreshCountdownText(int secondsLeft) {
		if (isDisplaying)
		{
			countdownText.setText(Integer.toString(secondsLeft));
		}
	}
}
