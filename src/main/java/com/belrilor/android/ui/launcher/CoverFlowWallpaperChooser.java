/*
 * Shows the bundled wallpapers in a cover-flow strip, decodes the full-size image of whichever
 * item is selected into a preview, and hands the chosen drawable id to the home activity.
 * findWallpapers fills two index-aligned lists of thumbnail and full-size resource ids, which
 * ImageAdapter and WallpaperLoader both read by adapter position. Each selection cancels any
 * running WallpaperLoader and starts a new one, which swaps the preview bitmap on the UI thread.
 * The set button and the back key both finish the activity, start HomeActivity with a
 * wallpaperResID extra and then end the process.
 */
package com.belrilor.android.ui.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belrilor.android.ui.R;
import com.belrilor.android.ui.util.FastBitmapDrawable;
import com.belrilor.android.ui.widget.CoverFlow;

import java.util.ArrayList;

public class CoverFlowWallpaperChooser extends Activity
implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final boolean DBG = false;

    public static final String LOG_TAG = "HomeActivity.CoverFlowWallpaperChooser";

    private static final boolean mUseReflection = false;
    
    private boolean mXmlLayout = true;
    
    private boolean mIsWallpaperSet;
    private ArrayList<Integer> mThumbs;
    private ArrayList<Integer> mImages;
    private CoverFlow mCoverFlow;
    private WallpaperLoader mLoader;
    private ImageView mImageView;
    private Bitmap mBitmap;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        findWallpapers();

        if (mXmlLayout) {
            setContentView(R.layout.wallpaper_coverflow_chooser);

            mCoverFlow = (CoverFlow) findViewById(R.id.coverflow);
        } else {
            mCoverFlow = new CoverFlow(this);
            mCoverFlow.setId(R.id.coverflow);
            setContentView(mCoverFlow);
            
            mCoverFlow.setSpacing(-30);
            mCoverFlow.setAnimationDuration(1000);
        }

        
        ImageAdapter adapter = new ImageAdapter(this);
        mCoverFlow.setAdapter(adapter);
        mCoverFlow.setOnItemSelectedListener(this);
        // With fling callbacks off, the Gallery reports a selection only once a fling settles, so
        // a WallpaperLoader is not started for every item passing the centre.
        mCoverFlow.setCallbackDuringFling(false);
        mCoverFlow.setMaxRotationAngle(60);
        mCoverFlow.setMaxZoom(-120);
        // Selecting position 4 goes through the listener registered above, so that item's
        // full-size image is loaded into the preview at startup.
        mCoverFlow.setSelection(4, true);

        View setButton = findViewById(R.id.set);
        if (setButton != null) {
            setButton.setOnClickListener(this);
        }

        mImageView = (ImageView) findViewById(R.id.wallpaper);
    }

    private void findWallpapers() {
        mThumbs = new ArrayList<Integer>(24);
        mImages = new ArrayList<Integer>(24);

        final Resources resources = getResources();
        final String packageName = getApplication().getPackageName();

        addWallpapers(resources, packageName, R.array.wallpapers);
        addWallpapers(resources, packageName, R.array.extra_wallpapers);
    }

    /**
     * Each array entry is a drawable name and is kept only if both "name" and "name_small"
     * drawables resolve (getIdentifier returns 0 when not found). The two ids are added together,
     * so mThumbs and mImages stay the same length and the same position refers to the same
     * wallpaper in both.
     */
    private void addWallpapers(Resources resources, String packageName, int list) {
        final String[] extras = resources.getStringArray(list);
        for (String extra : extras) {
            int res = resources.getIdentifier(extra, "drawable", packageName);
            if (res != 0) {
                final int thumbRes = resources.getIdentifier(extra + "_small", "drawable", packageName);

                if (thumbRes != 0) {
                    mThumbs.add(thumbRes);
                    mImages.add(res);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume so selectWallpaper acts at most once per resume and repeated
        // clicks cannot send a second intent.
        mIsWallpaperSet = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A loader still running after the activity is gone would write into its views, so it is
        // cancelled here.
        if (mLoader != null && mLoader.getStatus() != WallpaperLoader.Status.FINISHED) {
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (mLoader != null && mLoader.getStatus() != WallpaperLoader.Status.FINISHED) {
            // This is WallpaperLoader.cancel(), which also asks BitmapFactory to abort the decode,
            // not only AsyncTask.cancel.
            mLoader.cancel();
        }
        mLoader = (WallpaperLoader) new WallpaperLoader().execute(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onClick(View v) {
        selectWallpaper(mCoverFlow.getSelectedItemPosition());
    }
    
    private void selectWallpaper(int position) {
        if (!mIsWallpaperSet) {
            mIsWallpaperSet = true;
			// -1 stays as the marker for "no image resolved"; if the list lookup below throws (for
			// example an out-of-range position) the error is logged and no intent is sent.
			Integer bmpId = -1;
            
            try {
                bmpId = mImages.get(position);
                
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to set wallpaper: " + e);
            } finally {
                // The finally block runs whether or not the lookup succeeded: the activity always
                // finishes and the process exits, and only the intent depends on bmpId.
                setResult(RESULT_OK);
                finish();
                
				if(bmpId != -1) {
                    // The intent is addressed explicitly to HomeActivity, which receives the
                    // drawable id in the "wallpaperResID" extra.
                    Intent setWallPaper = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
                    setWallPaper.setComponent(new ComponentName("com.belrilor.android.ui","com.belrilor.android.ui.HomeActivity"));
                    setWallPaper.putExtra("wallpaperResID", bmpId);
                    startActivity(setWallPaper);
                }
                System.exit(0);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A repeat count of 0 limits this to the first key-down, so holding back does not
                // send the intent again.
                if (event.getRepeatCount() == 0) {
                    setResult(RESULT_OK);
                    finish();
					
                    Intent setWallPaper = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
                    setWallPaper.setComponent(new ComponentName("com.belrilor.android.ui","com.belrilor.android.ui.HomeActivity"));
                    // The back path sends the same -1 value that selectWallpaper keeps when no
                    // image was resolved.
                    setWallPaper.putExtra("wallpaperResID", -1);
                    startActivity(setWallPaper);
                    System.exit(0);
                }
                break;
        }

        return consumed;
    }

    private void dbgLog(String msg) {
        Log.d(LOG_TAG, msg);
    }

    
    /**
     * Decodes one full-size wallpaper off the UI thread; the argument is the adapter position,
     * used as an index into mImages.
     */
    class WallpaperLoader extends AsyncTask<Integer, Void, Bitmap> {
        BitmapFactory.Options mOptions;

        WallpaperLoader() {
            mOptions = new BitmapFactory.Options();
            mOptions.inDither = false;
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        /**
         * An OutOfMemoryError while decoding yields null, and onPostExecute ignores a null bitmap,
         * leaving the current preview in place.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (isCancelled()) return null;

            try {
                return BitmapFactory.decodeResource(getResources(), mImages.get(params[0]), mOptions);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            if (b != null) {
              // mOptions.mCancel is set by requestCancelDecode; a bitmap that finished decoding
              // after either kind of cancel is recycled here instead of being shown.
              if (!isCancelled() && !mOptions.mCancel) {

                // The previous preview bitmap is recycled before the view is switched to the new
                // one, so only one full-size bitmap is held at a time.
                if (mBitmap != null) mBitmap.recycle();

                final ImageView imageView = mImageView;
                imageView.setImageBitmap(b);
                mBitmap = b;
                final Drawable drawable = imageView.getDrawable();
                
                drawable.setFilterBitmap(true);
                drawable.setDither(true);

                imageView.postInvalidate();
                
                // Clearing mLoader means a later selection does not try to cancel a task that has
                // already delivered.
                mLoader = null;
              } else {
                    b.recycle();
              }
            }
        }

        /**
         * Two steps are needed: requestCancelDecode stops BitmapFactory mid-decode, and
         * cancel(true) marks the task cancelled and interrupts its thread.
         */
        void cancel() {
            mOptions.requestCancelDecode();
            super.cancel(true);
        }
    }

    private class ImageAdapter extends BaseAdapter{
        private LayoutInflater mLayoutInflater;

        ImageAdapter(Activity context) {
            mLayoutInflater = context.getLayoutInflater();
        }

        /**
         * Draws the icon into a square of three app-icon sizes, adds below it a faded, vertically
         * flipped copy of its lower half, and scales the result back to the square's height. With
         * a 48-pixel icon size: 144×144 original, a 144×72 mirrored strip drawn at y=138 on a
         * 144×187 canvas, masked with DST_IN by an alpha gradient from 0x70 to 0, then the
         * original drawn over the top, then scaled to round(144×0.769)=111 by 144.
         */
        Drawable drawReflection(Drawable icon, Context context){
            final Resources resources = context.getResources();
            final float app_icon = resources.getDimension(android.R.dimen.app_icon_size);
            final int width = (int) (3 * app_icon);
            final int height = (int) (3 * app_icon);
            final float rs = (height / (height * 1.3F));

            Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          Canvas cv = new Canvas();
          cv.setBitmap(original);
          icon.setBounds(0, 0, width, height);
          icon.draw(cv);
          Matrix mtx = new Matrix();
          mtx.preScale(1.0f, -1.0f);
          Bitmap re_ref = Bitmap.createBitmap(original, 0, height/2, width, height/2, mtx, false);
          Bitmap before_ref = Bitmap.createBitmap(width, (int) (height * 1.3F), Bitmap.Config.ARGB_8888);
          Canvas reflection = new Canvas(before_ref);
          reflection.drawBitmap(re_ref, 0, height - 6, null);
          Paint reflectionPaint = new Paint();
          Shader s = new LinearGradient(0, original.getHeight(), 0, before_ref.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
          reflectionPaint.setShader(s);
          reflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
          reflection.drawRect(0, height - 6 , width, before_ref.getHeight(), reflectionPaint);
          reflection.drawBitmap(original, 0, 0, null);

          original.recycle();
          re_ref.recycle();
          
          return new FastBitmapDrawable(Bitmap.createScaledBitmap(before_ref, Math.round(width * rs), height, true));
          
        }

        public int getCount() {
            return mThumbs.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext().getApplicationContext();
            ImageView image;

            // A recycled convertView keeps its layout and scale settings, so only the image
            // resource is replaced.
            if (convertView == null) {
                if (mXmlLayout) {
                    image = (ImageView) mLayoutInflater.inflate(R.layout.wallpaper_coverflow_item, parent, false);
                } else {
                    image = new ImageView(context);
                    
                    image.setLayoutParams(new Gallery.LayoutParams(150, 200));
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } else {
                image = (ImageView) convertView;
            }

            int thumbRes = mThumbs.get(position);
            image.setImageResource(thumbRes);
            Drawable thumbDrawable = image.getDrawable();

            if (thumbDrawable != null) {
                thumbDrawable.setDither(true);
                // The cast fails for drawables that are not BitmapDrawable; the exception is
                // logged and the thumbnail is still shown without antialiasing.
                try{  
                    ((BitmapDrawable)thumbDrawable).setAntiAlias(true);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to set AntiAlias on BitmapDrawable: " + e);
                }
            } else {
                Log.e(LOG_TAG, "Error decoding thumbnail resId=" + thumbRes + " for wallpaper #" + position);
            }

            return image;
        }

        /**
         * Halves the scale for each step away from the centre: offset 0 gives 1.0, offset ±1 gives
         * 0.5, offset ±2 gives 0.25.
         */
        public float getScale(boolean focused, int offset) {
            /* Formula: 1 / (2 ^ offset) */
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }
}
