/*
 * A list row that pairs an icon with a title. Both child views are found by id once inflation
 * finishes, and each accessor forwards to one of them.
 */
package com.belrilor.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrilor.android.ui.R;

public class QuickActionItem extends LinearLayout {
    ImageView mIconView;
    TextView mTitleView;

    public QuickActionItem(Context context) {
        super(context);
    }

    public QuickActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both fields stay null until this runs, so the accessors need this view inflated from a
        // layout holding both ids; otherwise they throw NullPointerException.
        mIconView = (ImageView) findViewById(R.id.quickaction_icon);
        mTitleView = (TextView) findViewById(R.id.quickaction_title);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public String getTitle() {
        // Casts the text view's CharSequence to String.
        return (String) mTitleView.getText();
    }

    public void setIcon(Drawable icon) {
        mIconView.setImageDrawable(icon);
    }

    public Drawable getIcon() {
        return mIconView.getDrawable();
    }

    public void setTitleVisibility(int visibility) {
        mTitleView.setVisibility(visibility);
    }

    public void setIconVisibility(int visibility) {
        mIconView.setVisibility(visibility);
    }
}
