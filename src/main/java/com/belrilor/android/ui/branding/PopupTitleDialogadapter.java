/*
 * Supplies the rows of a pop-up list of titles, where each row shows a title's display name beside
 * a small icon chosen by the title's category. The constructor looks up and scales every icon
 * once, so getView only reads the prepared drawables array by position. The titles and drawables
 * arrays stay index-aligned. The list contents are fixed when the adapter is built, and nothing
 * here changes them later.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.art.Title;

/**
 *   This class is use to display items in pop-up .*
 *
 */
public class PopupTitleDialogadapter implements ListAdapter{

        private Activity activity; 
        /**
         * Titles in display order: list position i shows titles[i], and drawables[i] holds its
         * icon or null.
         */
        private Title[] titles;
        private Drawable[] drawables;
        private Controller controller;
        public PopupTitleDialogadapter(Activity activity, Title[] titles) {
            this.activity = activity;
            this.titles = titles;
            // The controller is used only by initDrawables to look up icons by category name.
            this.controller = Controller.getController();
            // Must run after titles and controller are assigned, since it reads both.
            initDrawables();
        }
        
        /**
         *    To get drawable object for titles
         *
         */
        private void initDrawables() {
            // One slot per title. A slot stays null when no icon is found, and getView then hides
            // the icon.
            drawables = new Drawable[titles.length];
            for(int i = 0; i < titles.length; i++) {
                String type = titles[i].getCategory().getDisplayName();;
                // A category with no display name falls back to the key "any" for the icon lookup.
                if(type == null) {
                    type = "any";
                }
                // The result is cast to BitmapDrawable so its bitmap can be rescaled. A null
                // result leaves the slot empty.
                BitmapDrawable drawable = (BitmapDrawable) controller.getDrawableIconForTitle(type);
                if(drawable != null) {
                    drawables[i] = resizeListBitmap(drawable.getBitmap());
                }
            }
        }
        
        /**
         *    This method is use to resize the bitmap icon of the title and their by 
         *    help to resize the title list view icon
         *    @param Bitmap
         */
        private Drawable resizeListBitmap(final Bitmap bitmap) {
            // A null bitmap gives a null drawable, so that row shows no icon.
            if(bitmap == null) {
                return null;
            }
            // Scales to a fixed 32 by 32 pixels with filtering, whatever the source size; for
            // example, a 64x48 icon becomes 32x32 and its aspect ratio changes.
            return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 32, 32, true));
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int pos) {
            return titles[pos];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Title title = titles[position];
            
            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row passed in by the list is reused, and only a null convertView is
            // inflated.
            if (convertView == null)
               convertView = vi.inflate(R.layout.panel_list_item, null);
            ImageView image = ((ImageView) convertView.findViewById(R.id.icon));
            Drawable bitmap = drawables[position];
            // A recycled row may have been hidden earlier, so VISIBLE is set again here. Rows
            // without an icon use GONE, which lets the text take the icon's space.
            if(bitmap != null) {
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(bitmap);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
            // The icon is made unfocusable so focus stays with the list row.
            image.setFocusable(false);
            TextView tv = (TextView) convertView.findViewById(R.id.list_item_text);
            tv.setText(title.getDisplayName());
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }
