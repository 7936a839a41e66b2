/*
 * Supplies the Android side of the DRM hooks: a subscription update does nothing, a data update
 * returns false, and a locked product makes the controller ask the user to reinstall it.
 * alert(String) holds its message back for 750 ms on a Timer thread, then posts it to the active
 * activity's UI thread.
 */
package com.belrilor.android.ui;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.ui.AbstractDrmManager;

import java.util.Timer;
import java.util.TimerTask;

public class DrmManager extends AbstractDrmManager
{

   // constructor
   DrmManager( Controller controller )
   {
      super( controller );
   }

   // update the subscription
   protected void updateSubscription( ProductInfo productInfo, Title title )
   {
   }

   // update the data
   protected boolean updateData( ProductInfo productInfo, Title title )
   {
      // Always false, and no data is changed here.
      return false;
   }

   // alert the user that the resource is locked and must be reinstalled
   protected boolean unlockProduct( ProductInfo productInfo, Title title )
   {
      Controller ctrl = ( Controller ) abstractController;
      
      ctrl.alert( "Resource '" + title.getDisplayName() + "' is locked.  Please reinstall this resource.", null );
      
      return false;
   }
   
   /*
    * (non-Javadoc)
    * @see com.belrilor.mdp.ui.AbstractDrmManager#alert(java.lang.String)
    */
   @Override
   public void alert(String msg)
   {
      final Controller ctrl = (Controller) abstractController;
      final String message = msg;

      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         public void run() {
            // TimerTask.run executes on the Timer's background thread, so the alert is handed to
            // the UI thread, where Android requires view work to happen.
            ctrl.getActiveActivity().runOnUiThread(new Runnable() {
               public void run() {
                  ctrl.alert(message, null);
               }
            });
         }
      }, 750);
   }
}
