/*
 * A LinearLayout whose only content is the nodata layout, inflated into itself when it is
 * constructed.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrilor.android.ui.R;

public class PanelBlankView extends LinearLayout {
	private Context context;

	public PanelBlankView(Context context) {
		super(context);

		this.context = context;
		setupView();
	}

	private void setupView() {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root, inflate attaches the layout and returns the root, so nodataView is
		// this view.
		nodataView = (LinearLayout) layoutInflater.inflate(R.layout.nodata,
				this);
	}

	private LinearLayout nodataView;
}
