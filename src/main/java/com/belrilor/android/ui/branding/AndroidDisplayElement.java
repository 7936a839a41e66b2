/*
 * Builds a home-screen display element that works out its list and grid icons once, at
 * construction, and opens by running its action. Icons are found by looking up the title for the
 * source document id, and the source depends on the icon URL. With a URL, the panel controller's
 * bitmap is used, or else a bundled drawable matched by name. Without a URL, the controller's icon
 * for the title's category is used. Each source is scaled to a 32-pixel list icon and a 48- or
 * 72-pixel grid icon.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.branding.DisplayElement;
import com.belrilor.mdp.ui.branding.ElementAction;

import java.util.HashMap;

public class AndroidDisplayElement extends DisplayElement {
    /**
     * Slot 0 holds the list icon and slot 1 the grid icon. The field stays null when nothing is
     * resolved, and when an icon URL is set but no image is found, it holds an array with empty
     * slots.
     */
    private Drawable [] drawables;
    private ElementAction elementAction;
    private PanelController panelController;
    private Controller controller;
    /**
     * Maps a lowercase icon name without its extension to a bundled drawable resource id.
     */
    private HashMap<String, Integer> drawableHashMap;

    public AndroidDisplayElement(String name, String description, String sourceDocumentId, String imageIconURL, ElementAction action) {
        super(name, description, sourceDocumentId, imageIconURL, action);
        this.drawableHashMap = new HashMap<String, Integer>();
        this.elementAction = action;
        panelController = PanelController.getPanelController();
        controller = panelController.getController();
        // The map must be filled before initializeIconImage, because the resource fallback reads
        // it.
        initDrawableHashMap();
        initializeIconImage();
    }

    private void initDrawableHashMap()
    {
        // Keys are lowercase because the lookup lowercases the name first.
        drawableHashMap.put("k000", R.drawable.k000);
        drawableHashMap.put("katr", R.drawable.katr);
        drawableHashMap.put("kcal", R.drawable.kcal);
        drawableHashMap.put("kclc", R.drawable.kclc);
        drawableHashMap.put("kcme", R.drawable.kcme);
        drawableHashMap.put("kcmp", R.drawable.kcmp);
        drawableHashMap.put("klab", R.drawable.klab);
        drawableHashMap.put("kdir", R.drawable.kdir);
        drawableHashMap.put("kdrg", R.drawable.kdrg);
        drawableHashMap.put("kfct", R.drawable.kfct);
        drawableHashMap.put("kgroup", R.drawable.kgroup);
        drawableHashMap.put("kicd", R.drawable.kicd);
        drawableHashMap.put("kprc", R.drawable.kprc);
    }
    /**
     * Builds the list and grid icons from the element's icon, falling back to a
     * bundled resource of the same name, or from the category icon of its title
     * when no icon is set.
     *
     * @return the list and grid drawables, or null if the title is unknown
     *
     */
    private Drawable [] initializeIconImage() {
        Title titleObject = null;
        if (this.sourceDocumentId != null) {
            TitleManager tm = TitleManager.getInstance();
            titleObject = tm.getTitle(this.sourceDocumentId);

        }

        // For an unknown title, drawables stays null and both getters return null.
        if (titleObject == null) {
            return null;
        }

        String iconImageURL = getIconUrl();

        if (iconImageURL != null) {
            Bitmap bitmap = panelController.getBitmap(this.getSourceDocId(), iconImageURL);

            // The array is created before any image is found, so the getters return empty slots if
            // both lookups fail.
            this.drawables = new BitmapDrawable[2];
            if (bitmap != null) {
                this.drawables[0] = resizeListBitmap(bitmap);
                this.drawables[1] = resizeGridBitmap(bitmap);
                return this.drawables;
            }
            else   //See if we can get the drawable from the resources
            {
                Context context = controller.getArtApplicationContext();
                // Without a context or resources, the code falls through and returns the empty
                // slots.
                if(context != null && context.getResources() != null)
                {
                    String fixedIconImageURL = iconImageURL;
                    // Everything from the first dot on is dropped: "kcal.png" becomes "kcal", and
                    // "KCAL.v2.png" becomes "KCAL", which the lookup then lowercases to "kcal".
                    if(iconImageURL.contains("."))
                    {
                        fixedIconImageURL = iconImageURL.substring(0,iconImageURL.indexOf("."));
                    }

                    Resources res = context.getResources();
                    // A name that is not in the map leaves the slots empty. The drawable must also
                    // be a BitmapDrawable for the casts below.
                    Integer drawableRsrc = this.drawableHashMap.get(fixedIconImageURL.toLowerCase());
                    if (drawableRsrc == null) {
                        return this.drawables;
                    }
                    Drawable mDrawable = res.getDrawable(drawableRsrc);
                    this.drawables[0] = resizeListBitmap(((BitmapDrawable)mDrawable).getBitmap());
                    this.drawables[1] = resizeGridBitmap(((BitmapDrawable)mDrawable).getBitmap());
                    return this.drawables;
                }
            }
        }
        else
        {
            // The category display name is the key for the controller's icon; if it has no icon,
            // drawables stays null.
            String titleProductEdition = titleObject.getCategory().getDisplayName();

            // Get the category icon from the Controller
            Controller controller = Controller.getController();
            BitmapDrawable iconBitmap = (BitmapDrawable) controller.getDrawableIconForTitle(titleProductEdition);

            if (iconBitmap != null) {
                Bitmap bitmap = iconBitmap.getBitmap();
                this.drawables = new BitmapDrawable[2];
                this.drawables[0] = resizeListBitmap(bitmap);
                this.drawables[1] = resizeGridBitmap(bitmap);
                return this.drawables;
            }
        }

        return drawables;
    }

    public Drawable getListIconImage() {
        Drawable listDrawable = null;
        // Returns slot 0 once the array exists.
        if(this.drawables != null && this.drawables.length >= 0) {
            listDrawable = this.drawables[0];
        }
        return listDrawable;
    }

    public Drawable getGridIconImage() {
        Drawable gridDrawable = null;
        // Returns slot 1, the density-scaled grid icon.
        if(this.drawables != null && this.drawables.length > 0) {
            gridDrawable = this.drawables[1];
        }
        return gridDrawable;
    }

    /**
     * Takes a Bitmap and resizes it to a drawable to be used in the grid
     * @param bitmap
     * @return
     */
    private Drawable resizeGridBitmap(Bitmap bitmap)
    {
        Drawable gridDrawable = null;
        if(bitmap != null)
        {
            // Density below 1.5 gives 48x48 and anything else gives 72x72; for example, 1.0 gives
            // 48, while 1.5 and 2.0 give 72.
            DisplayMetrics dm = controller.getArtApplicationContext().getResources().getDisplayMetrics();
            float density = dm.density;
            if(density < 1.5)
            {
                gridDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 48, 48, true));
            }
            else
            {
                gridDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 72, 72, true));
            }
        }

        return gridDrawable;
    }

    private Drawable resizeListBitmap(Bitmap bitmap)
    {
        Drawable listDrawable = null;
        if(bitmap != null)
        {
            // List icons are always 32x32, whatever the density, with filtered scaling.
            listDrawable =  new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 32, 32, true));
        }

        return listDrawable;
    }




    public Drawable getImageNameDrawable() {
        Drawable image = null;
        // The name image is built only when a name URL is set, from the title found for the source
        // document id.
        if(imageNameURL != null) {
            TitleManager titleManager = TitleManager.getInstance();
            Title titleObject = titleManager.getTitle(sourceDocumentId);
            image = panelController.createImageFromUrl(titleObject, imageNameURL);
        }

        return image;
    }

    @Override
    public boolean open() {
        // Returns true only when an action exists and has been run.
        boolean isOpenActionPerformed = false;
        if(this.elementAction != null) {
            this.elementAction.performAction();
            isOpenActionPerformed = true;
        }
        return isOpenActionPerformed;
    }
}
