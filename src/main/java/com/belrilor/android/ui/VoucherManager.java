/*
 * Stores a voucher's registration data and acts on it: registering its serial number, switching or
 * adopting the user account, and opening the voucher's title. initialRegistration copies a Bundle
 * into the shared application state. verifyAccount then compares the app's account with the
 * voucher's and either clears the pending action, asks whether to switch accounts, or goes to
 * verifySerialKey, which saves the serial and starts NewResourcesActivity. Afterwards,
 * launchTitleOnDownload and open read the same state keys to decide whether to open the title, a
 * panel, a sample or the free-resources screen.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrilor.android.install.FreeResourcesActivity;
import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.security.IllegalEncodingException;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.ui.AbstractController;

public class VoucherManager {

   /**
    * Keys in the application state that hold voucher data, shared by every method here through
    * voucherState.
    */
   public static final String VOUCHER_HISTORY = "/VoucherApplication/History";
   public static final String VOUCHER_ID = "/VoucherApplication/Id";

   public static final String VOUCHER_NAME = "/VoucherApplication/Name";
   public static final String VOUCHER_KEY_USER_STATUS = "/VoucherApplication/userstatus";
   public static final String VOUCHER_KEY_USER = "/VoucherApplication/User";
   public static final String VOUCHER_KEY_PASSWORD = "/VoucherApplication/Password";
   public static final String VOUCHER_SERIAL_NUMBER = "/VoucherApplication/SerialNumber";
   public static final String VOUCHER_PRODUCT_DOCID = "/VoucherApplication/ProductDocId";
   /**
    * The stored value is compared with the READER_ACTION constants using equals, so it must match
    * their case exactly.
    */
   public static final String KEY_ACTION_TYPE = "/VoucherApplication/ActionType";
   public static final String DEFAULT_DOCID = "/VoucherApplication/DefDocId";
   public static final String PANELTOPIC_URL = "/VoucherApplication/TopicUrl";
   
   //actions for Reader app
   public static  final String READER_ACTION_OPENMSAMPLE="openmsample";
   public static  final String READER_ACTION_DOWNLOADFREE="downloadFree";
   public static  final String READER_ACTION_OPENSTAT="openstat";
   public static  final String READER_ACTION_SERIAL = "registerSerial";

   private Controller controller;
   private ApplicationStateImpl voucherState;
   private final Activity parent;
   private Bundle initialRegistrationBundle;
   /**
    * Set only when verifyAccount shows the account-change prompt; dismissDialog and
    * isDialogShowing depend on that having happened.
    */
   public Dialog chkDialog;
   ContentResolver cr;
   /**
    * Request code used when open starts FreeResourcesActivity, so the parent's onActivityResult
    * can tell that result apart.
    */
   public final int REQUEST_FREE_RESOURCES = 101;


   public VoucherManager(Activity _parent) {
      controller = Controller.getController();
      // With no activity given, the controller's active activity hosts the dialogs and launched
      // screens.
      parent = _parent == null ? controller.getActiveActivity() : _parent;
      voucherState = controller.getApplicationState();
   }

   public void verifyAccount() {

      try {

         // Defaults to an empty string, so the length checks below never see null; the voucher
         // values may be null.
         final String readerUserName = controller.getGlobalValue("/RegistrationScreen/User", "");
         final String voucherUserName = voucherState.getGlobalString(VOUCHER_KEY_USER);
         final String voucherUserStatus = voucherState.getGlobalString(VOUCHER_KEY_USER_STATUS);
         String key = voucherState.getGlobalString(VOUCHER_SERIAL_NUMBER);
         String actionType = voucherState.getGlobalString(KEY_ACTION_TYPE);
         String defaultDocId = voucherState.getGlobalString(DEFAULT_DOCID);

         Title voucherTitle = null;

         //look up the voucher title
         if (defaultDocId != null) {
            // Stays null when no default document id is stored or no such title exists, which
            // makes the already-registered check fail.
            voucherTitle = controller.getTitleManager().getTitle(defaultDocId);
         }

         //voucher already registered on given account
         if (readerUserName.equals(voucherUserName) && key != null && defaultDocId != null &&
             controller.hasInstalledProduct(new SerialNumber(key), defaultDocId) && voucherTitle != null && voucherTitle.isUnlocked()) {
            //reset action 
            voucherState.removeGlobalKey(KEY_ACTION_TYPE);
            // Clearing the action makes open fall through to openTitle.
            voucherState.save();
         } else {

            //set default action
            if (actionType == null || (!READER_ACTION_OPENMSAMPLE.equals(actionType) && !READER_ACTION_DOWNLOADFREE.equals(actionType))) {
               // Any action other than the sample or free-download ones becomes registerSerial;
               // for example, null or openstat becomes registerSerial, while downloadFree is kept.
               voucherState.setGlobalString(KEY_ACTION_TYPE, READER_ACTION_SERIAL);
               voucherState.save();
            }

            //user is already on account, but voucher to be registered on different account
            if (readerUserName.length() > 0 && !readerUserName.equals(voucherUserName)) {
               //a new user is not asked about changing the account
               if (voucherUserStatus != null && voucherUserStatus.equalsIgnoreCase("newuser")) {
                  // A voucher marked as a new user skips the prompt and registers the serial on
                  // the current account.
                  verifySerialKey();
               } else {
                  // Yes passes the voucher user and password, the current user name and this
                  // manager to onAccountChanged; No keeps the current account and goes on to
                  // verifySerialKey.
                  chkDialog = controller.ask(parent, "Changing the Belrilor account means only resources registered in the new account will be available. Resources from the old account will be removed. Do you want to continue?", "Yes", new Runnable() {
                     public void run() {
                        //change account to voucher user account
                        controller.onAccountChanged(true, voucherUserName, voucherState.getGlobalString(VOUCHER_KEY_PASSWORD), readerUserName, null, VoucherManager.this);
                     }
                  }, "No", new Runnable() {
                     public void run() {
                        //verify serial key on existing account
                        verifySerialKey();
                     }
                  });
                  // HomeActivity holds the open prompt, and the dismiss listener below clears that
                  // reference again.
                  if (parent instanceof HomeActivity) {
                     ((HomeActivity) parent).setVoucherChangeAccountDialog(chkDialog);
                  }

                  chkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     public void onDismiss(DialogInterface dialog) {
                        if (parent instanceof HomeActivity) {
                           ((HomeActivity) parent).setVoucherChangeAccountDialog(null);
                        }
                     }
                  });
               }
            } else {
               //no reader account yet: adopt the voucher account
               if (readerUserName.length() <= 0) {
                  // With an empty reader account, the voucher's user and password become the app's
                  // account before the serial check. When both names already match, this branch
                  // only runs verifySerialKey.
                  controller.setGlobalValue("/RegistrationScreen/User", voucherUserName);
                  controller.setGlobalValue("/RegistrationScreen/Password", voucherState.getGlobalString(VOUCHER_KEY_PASSWORD));
                  controller.saveSharedUserId(voucherUserName);
               }
               //verify serial key on existing account
               verifySerialKey();
            }
         }


      } catch (Exception e) {
         // Any failure, including building the SerialNumber or looking up the title, ends in an
         // alert that shows the exception's message when it has one.
         String errorMsg = e.getMessage();

         if (errorMsg != null) {
            controller.alert(parent, "Could not install Voucher: " + errorMsg, null);
         } else {
            controller.alert(parent, "Could not install Voucher: Please try again latter", null);
         }

      }
   }

   public void verifySerialKey() {
      try {
         String key = voucherState.getGlobalString(VOUCHER_SERIAL_NUMBER);
         String actionType = voucherState.getGlobalString(KEY_ACTION_TYPE);


         // Downloads when the action is registerSerial, or when a non-empty key's product is not
         // installed under the default document id; for example, action downloadFree with a key
         // whose product is missing still downloads.
         if (READER_ACTION_SERIAL.equals(actionType) || (key != null && key.length() > 0 && !controller.hasInstalledProduct(new SerialNumber(key), voucherState.getGlobalString(DEFAULT_DOCID)))) {
            downloadProducts(key);
         }
      } catch (Exception e) {
         // The exception downloadProducts throws for a null key lands here, and only the generic
         // message is shown.
         controller.alert(parent, "Could not install Voucher: Please try again latter", null);
      }
   }

   private void downloadProducts(String key) throws IllegalEncodingException, Exception {
      if (key == null) {
         throw new Exception("Serail Number could not be retrieved. Please try again later.");
      } else {
         // The serial is copied to the registration screen's key before NewResourcesActivity
         // starts, because that screen is told not to ask for a serial.
         saveSerialKey(key);
         findDownloads();
      }
   }

   private void saveSerialKey(String key) {
      ApplicationStateImpl state = controller.getApplicationState();
      state.setGlobalString("/RegistrationScreen/Serial", key);
      state.save();

   }

   private void findDownloads() {
      String key = voucherState.getGlobalString(VOUCHER_SERIAL_NUMBER);

      Intent intent = new Intent(parent, NewResourcesActivity.class);
      intent.putExtra("noSerialRequest", true);
      // Request code 104; the result returns to the parent activity's onActivityResult.
      parent.startActivityForResult(intent, 104);

   }


   public String getInstalledDocumentId(String docId) {
      // Returns the stored default document id only when the controller finds a title for it,
      // otherwise null.
      String defaultDocId = voucherState.getGlobalString(DEFAULT_DOCID);

      if (defaultDocId != null && controller.getTitle(defaultDocId) != null) {
         return defaultDocId;
      }
      return null;
   }

   public String getVoucherName() {
      return voucherState.getGlobalString(VOUCHER_NAME);
   }

   public boolean isBranding() {
      // Branding requires both a default document id and a panel topic URL to be stored.
      return (voucherState.getGlobalString(DEFAULT_DOCID) != null && voucherState.getGlobalString(PANELTOPIC_URL) != null);
   }

   public void dismissDialog() {
      chkDialog.dismiss();
   }

   public boolean isDialogShowing() {
      return chkDialog.isShowing();
   }

   public boolean isConstellationVoucher() {
      // True when no default document id is stored, and in that case openTitle shows no title.
      return voucherState.getGlobalString(DEFAULT_DOCID) == null;
   }

   public void initialRegistration(Bundle _initialRegistration) {
      // A null bundle leaves the stored state unchanged. Missing bundle entries are stored as
      // null, overwriting earlier values, and the document id goes under both the product and
      // default keys.
      if (_initialRegistration != null) {
         initialRegistrationBundle = _initialRegistration;
         String voucherSerialNumber = initialRegistrationBundle.getString("serialnumber");
         String voucherUsername = initialRegistrationBundle.getString("username");
         String voucherUserpassword = initialRegistrationBundle.getString("userpassword");
         String voucherName = initialRegistrationBundle.getString("vouchername");
         String defaultDocId = initialRegistrationBundle.getString("defaultdocid");
         String actionType = initialRegistrationBundle.getString("actiontype");
         String userstatus = initialRegistrationBundle.getString("userstatus");
         String topicUrl = initialRegistrationBundle.getString("topicurl");

         voucherState.setGlobalString(VOUCHER_NAME, voucherName);
         voucherState.setGlobalString(VOUCHER_SERIAL_NUMBER, voucherSerialNumber);
         voucherState.setGlobalString(VOUCHER_KEY_USER, voucherUsername);
         voucherState.setGlobalString(VOUCHER_KEY_PASSWORD, voucherUserpassword);
         voucherState.setGlobalString(VOUCHER_PRODUCT_DOCID, defaultDocId);
         voucherState.setGlobalString(DEFAULT_DOCID, defaultDocId);
         voucherState.setGlobalString(KEY_ACTION_TYPE, actionType);
         voucherState.setGlobalString(VOUCHER_KEY_USER_STATUS, userstatus);
         voucherState.setGlobalString(PANELTOPIC_URL, topicUrl);
         voucherState.save();
      }
   }

   public Bundle getInitialRegistrationBundle() {
      return initialRegistrationBundle;
   }

   public void open(String defaultId) {
      String actionType = voucherState.getGlobalString(KEY_ACTION_TYPE);
      // registerSerial means the serial is still pending, so nothing opens.
      if (READER_ACTION_SERIAL.equals(actionType)) {
         return;
      }
      else if (READER_ACTION_OPENMSAMPLE.equals(actionType)) {
         HomeActivity parent=controller.getHomeActivity();   
         parent.showMSample();
      }
      else if (READER_ACTION_DOWNLOADFREE.equals(actionType)) {
         // The HomeActivity serves only as the intent's context; the screen is started from this
         // manager's parent with request code 101.
         HomeActivity parent=controller.getHomeActivity();   
         Intent intent = new Intent(parent, FreeResourcesActivity.class);
         intent.putExtra("onlyFreeSerialNumber", true);
         this.parent.startActivityForResult(intent, REQUEST_FREE_RESOURCES);
      }
      else{
         // No action, openstat or any other value opens the title.
         openTitle(defaultId);
      }
   }

   public void launchTitleOnDownload() {
      
      String key = voucherState.getGlobalString(VOUCHER_SERIAL_NUMBER);
      String defaultId = voucherState.getGlobalString(DEFAULT_DOCID);
      try {
         // Only when the voucher's product is installed is the pending action cleared and the
         // title opened. Both branches mark the voucher title as launched on HomeActivity and
         // differ only in the release-notes flag.
         if (key != null && key.length() > 0 && defaultId != null && 
             controller.hasInstalledProduct(new SerialNumber(key), defaultId)) {
            voucherState.removeGlobalKey(KEY_ACTION_TYPE);
            voucherState.save();
            openTitle(defaultId);
            if (parent instanceof com.belrilor.android.ui.HomeActivity) {
               ((com.belrilor.android.ui.HomeActivity) parent).setReleaseNotesLaunched(true);
               ((com.belrilor.android.ui.HomeActivity) parent).setTitleFromVoucherLaunched(true);
            }
         } else {
            if (parent instanceof com.belrilor.android.ui.HomeActivity) {
               ((com.belrilor.android.ui.HomeActivity) parent).setReleaseNotesLaunched(false);
               ((com.belrilor.android.ui.HomeActivity) parent).setTitleFromVoucherLaunched(true);
            }
         }
      } catch (Exception e) {
         // Errors, such as a key that cannot form a SerialNumber, are only printed to standard
         // output.
         System.out.println("VoucherManager.LaunchTitleOnDownload:" + e);
      }
   }

   public void openTitle(String defaultDocId) {
      final VoucherManager voucherManager = controller.getVoucherManager();
      final TitleManager titleManager = controller.getTitleManager();
      Title title=titleManager.getTitle(defaultDocId);
      // A pending mandatory update takes precedence over branding and plain opening. The runnable
      // given to handleMandatoryUpdate restarts HomeActivity on the UI thread with requestExit and
      // CLEAR_TOP when it runs.
      if (title!=null&&voucherState.getBooleanValue(title.getDocumentId(), AbstractController.KEY_MANDATORYUPDATE_PENDING)){
         Runnable noop_ = new Runnable() {
            public void run() {
               final Activity activeActvity = controller.getActiveActivity();
               activeActvity.runOnUiThread(new Runnable() {
                  public void run() {
                     Intent _intent = new Intent(controller.getActiveActivity(), HomeActivity.class);
                     _intent.putExtra("requestExit", true);
                     _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     activeActvity.startActivity(_intent);
                  }
               });
            }
         };
         controller.handleMandatoryUpdate(title,noop_, true);
      }
      else if (isBranding() && voucherState.getGlobalString(PANELTOPIC_URL) != null) {
         // Branded vouchers open the panel for the stored topic URL instead of the title.
         PanelController.getPanelController().showPanelFromVoucher(defaultDocId, voucherState.getGlobalString(PANELTOPIC_URL));
      } else {
         Title _title = controller.getTitle(defaultDocId);
         // A title is shown only when it exists and a default document id is stored in the voucher
         // state.
         if (_title != null && !voucherManager.isConstellationVoucher()) {
            controller.showTitle(_title);
         }
      }

   }
}
