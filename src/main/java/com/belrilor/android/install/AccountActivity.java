/*
 * Lets the user enter an account e-mail and password and checks them against the account service.
 * The validate button either opens a server-setting dialog for special keywords or starts
 * validation, confirming first if a previously valid account would be replaced. Validation runs a
 * ProductCheck on its own thread behind an indeterminate progress dialog, then hands the result
 * back to the UI thread, where the error code decides between field errors, alerts or saving the
 * account through the controller. The activity registers itself with the shared Controller while
 * alive, keeps the ad host view in step with lifecycle and configuration changes, and can resend a
 * forgot-password request on resume.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.belrilor.android.ui.R;
import com.belrilor.android.history.AccountHistoryScreenEntry;
import com.belrilor.android.ui.ActiveActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.install.ForgotPasswordRequest;
import com.belrilor.mdp.install.ForgotPasswordRequestListener;
import com.belrilor.mdp.install.ProductCheck;
import com.belrilor.mdp.tracking.TrackReader;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.EmailValidator;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * This activity allows the user to input a username and password needed to
 * validate the account.
 * 
 */
public class AccountActivity extends ActiveActivity implements View.OnClickListener,
	DialogInterface.OnClickListener, ExtraKeys {

    public static final String CLOSE_ON_FAILURE = "closeOnFalure";
    public static final String ON_SUCCESS = "onSuccess";

    /**
     * Extra key to indicate if the activity returns with resultOk, if the
     * account info. is validated successfully.
     */
    public static final String EXTRA_RESULT_OK = "resultOk";

    /**
     * Created in checkAccountInfo and dismissed by verificationCompleted or verificationError;
     * whether it is still showing decides if a finished check is acted on.
     */
    private Dialog accountCheckProgressTracker;

    private Controller controller;

    /* UI */
    private Button validateAccountButton;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button forgotPasswordButton;
    private Button newAccountButton;

    /**
     * Check of the most recent validation; verificationCompleted reads its error code and message
     * after the background thread finishes.
     */
    private ProductCheck productCheck;

    /**
     * Path suffixes appended to the account server host to build https URLs; URL_NEWACCOUNT is
     * used by the new-account button.
     */
    public static final String URL_NEWACCOUNT = "/android/new/";
    public static final String URL_FORGOTPASSWORD = "/android/fp/";

    private RSAdHostView adHostView;

    private View contentView;

    /**
     * Taken from the "newaccountcreated" extra; when true, the stored credentials are passed to
     * the controller in proceedForActionIfFromNewAccountCreation.
     */
    private boolean isNewAccountCreated;

    /**
     * Taken from the "forgotpassword" extra; while true, each onResume sends a forgot-password
     * request for the "useremail" extra, and only a successful request (showForgotPasswordDialog)
     * clears it, so a failed one is sent again on the next resume.
     */
    private boolean isFromForgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = Controller.getController();

        setTitle("Medibook Account Verification");

        setContentView(R.layout.account);

        adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
        contentView = findViewById(R.id.accountlayout);
        // Ad layout needs both the ad host and the content view; the same pair is passed again on
        // resume and on configuration change.
        controller.setAdValuesOnCreate(adHostView, contentView,
	    AccountActivity.this);
        // Registration is undone in onDestroy and repeated in onResume, so the controller points
        // at this activity only while it is alive.
        controller.setActiveActivity(this);
        controller.setAccountActivity(this);

        // the UI
        userNameEditText = (EditText) findViewById(R.id.email);
        // Prefills the fields from the stored registration values, so a returning user sees the
        // last saved account.
        userNameEditText.setText(controller.getGlobalValue(
	    "/RegistrationScreen/User", null));

        // Clicking into the field, or leaving it, removes any error popup placed by validation.
        userNameEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userNameEditText.setError(null);
            }
        });
        userNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    userNameEditText.setError(null);
                }
            }
        });

        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setText(controller.getGlobalValue(
	    "/RegistrationScreen/Password", null));
        passwordEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordEditText.setError(null);
            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    passwordEditText.setError(null);
                }
            }
        });

        validateAccountButton = (Button) findViewById(R.id.validate);
        validateAccountButton.setOnClickListener(this);

        forgotPasswordButton = (Button) findViewById(R.id.forgot_password);
        forgotPasswordButton.setOnClickListener(this);

        newAccountButton = (Button) findViewById(R.id.new_account);
        newAccountButton.setOnClickListener(this);

        controller = Controller.getController();

        Intent i = getIntent();
        // The OK result is set before any validation runs and no code here changes it, so a caller
        // passing this extra gets RESULT_OK however the screen is left.
        if ((i.getBooleanExtra(EXTRA_RESULT_OK, false)))
            setResult(Activity.RESULT_OK);

        // The "passwordFailure" extra moves focus to the password field.
        if ((i.getBooleanExtra("passwordFailure", false)))
            passwordEditText.requestFocus();

        // An account already filled in hides the new-account button.
        if (getUserName() != null && getUserName().trim().length() > 0) {
            newAccountButton.setVisibility(View.GONE);
        }

        isNewAccountCreated = i.getBooleanExtra("newaccountcreated", false);
        isFromForgotPassword = getIntent().getBooleanExtra("forgotpassword",
        	false);
        // Runs after both fields are bound, since it hides the new-account button and reads stored
        // credentials.
        proceedForActionIfFromNewAccountCreation(isNewAccountCreated);
    }

    public void onClick(View target) {
        // An exact, case-sensitive keyword in the user field (after trimming) opens a dialog that
        // edits one controller setting instead of validating; for example "OTASERVER" edits
        // Controller.KEY_OTA_SERVER.
        if (target == validateAccountButton) {
            Editable userName = userNameEditText.getText();
            String user = userName.toString().trim();
            if ("WEBSERVER".equals(user)) {
                changeServer("Web Server", Controller.KEY_WEBSERVER);
            } else if ("STATSERVER".equals(user)) {
                changeServer("Stat Server", Controller.KEY_STAT_SERVER);
            } else if ("OTASERVER".equals(user)) {
                changeServer("Ota Server", Controller.KEY_OTA_SERVER);
            } else if ("ACCOUNTSERVER".equals(user)) {
                changeServer("Account Server", Controller.KEY_ACCOUNT_SERVER);
            } else if ("PARTNERID".equals(user)) {
                changeServer("Remedy Partner ID", Controller.KEY_REMEDY_PARTNERID);
            } else {
                validate();
            }
        } else if (target == forgotPasswordButton) {

            // The untrimmed text must be non-empty and pass EmailValidator; otherwise focus
            // returns to the field with an error and no request is sent.
            String userName = userNameEditText.getText().toString();
            if (userName == null || userName.length() == 0
        	    || !EmailValidator.isValidEmailAddresses(userName)) {
                userNameEditText.requestFocus();
                userNameEditText
        		.setError("Please enter a valid e-mail address.");
            } else {
                sendForgotPassword(userName);
            }

        } else if (target == newAccountButton) {
            clearAllValidationErrors();
            String URL = "https://"
        	    + controller.getGlobalValue(Controller.KEY_ACCOUNT_SERVER,
        		    "account.provider.example") + URL_NEWACCOUNT;
            Intent intent = new Intent(this, EmbeddedWebActivity.class);
            intent.putExtra("name", "New Medibook Account");
            intent.putExtra("url", URL);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both are checked because onDestroy sets adHostView to null.
        if (null != controller && null != adHostView) {
            controller.setAdValuesOnConfigurationChange(newConfig, adHostView,
        	    contentView, AccountActivity.this);
        }
    }

    /**
     * The user name is trimmed but the password below is not, so spaces in a password are kept.
     */
    private String getUserName() {
        return userNameEditText.getText().toString().trim();
    }

    private String getPassword() {
        return passwordEditText.getText().toString();
    }

    /**
     * Checks the entered account, first asking for confirmation if it
     * replaces a previously validated account.
     */
    protected void validate() {

        String user = getUserName();
        String oldUser = controller.getGlobalValue(
	    "/RegistrationScreen/User", null);
        boolean valid = controller.getApplicationState().getGlobalBoolean(
	    "/RegistrationScreen/Valid");

        // An empty user name stops here with an error on the field and no network check.
        if (user == null || user.length() == 0) {
            userNameEditText.requestFocus();
            userNameEditText
        	    .setError("A valid Medibook account is required to continue.");
        } else {
            // Confirmation is asked only when a different user replaces an account already marked
            // valid; "Yes" goes to onClick(DialogInterface, int) because this activity is the
            // listener, and "No" does nothing.
            if (oldUser != null && !oldUser.equals(user) && valid) {
                // display a warning the user will lose all medical resources
                // installed under the old account
                new AlertDialog.Builder(this)
        		.setMessage(
        			"Changing the Medibook account means only resources registered in the new account will be available. Resources from the old account will be removed. Do you want to continue?")
        		.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
        			"Yes", this).setNegativeButton("No", null)
        		.create().show();
            } else
                checkAccountInfo(user, getPassword());
        }
    }

    /**
     * Save values in user interface.
     * 
     * @param valid
     *            true if the user and password have been validated.
     */
    private void saveValues(boolean valid) {

        // The stored user is read before onAccountChanged runs, and "" as default marks a
        // first-time account: an empty value logs a first account, otherwise the change from the
        // old user to the new one is logged.
        String user = controller.getGlobalValue(
	    "/RegistrationScreen/User", "");
        ApplicationState state = controller.getApplicationState();

        if (valid) {
            if (user.length() == 0)
        	TrackReader.logAccountFirstTime(getUserName());
            else
        	TrackReader.accountChanged(user, getUserName());

            controller.onAccountChanged(valid, getUserName(), getPassword(),
        	    user, AccountActivity.this, null);

            controller.setSyscapeEulaDisplayed(true);
        }

        // State is saved whether or not the account is valid; in this class saveValues is only
        // called with true.
        state.save();

    }

    /**
     * Start validation operation in background thread. A progress tracker is
     * displayed. verificationCompleted is called when operation completes.
     * 
     * @param user
     * @param password
     */
    private void checkAccountInfo(String user, String password) {
        /*
         * first show a progress dialog, then call an async method to validate
         * the user and password. When finished, call verificationCompleted()
         */
        accountCheckProgressTracker = new Dialog(this) {
            // The dialog shows an indeterminate bar because the check reports no progress.
            @Override
            public void onCreate(Bundle savedInstanceState) {
                setContentView(R.layout.progress);
                ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
                bar.setIndeterminate(true);
                setTitle("Verifying account information...");
            }
        };
        accountCheckProgressTracker.show();
        // run blocks in verifyAccount on the worker thread and then posts verificationCompleted to
        // the UI thread; showError also posts to the UI thread, and because verificationError
        // dismisses the tracker, a later verificationCompleted skips its work.
        productCheck = new ProductCheck(controller) {
            @Override
            public void run() {
                verifyAccount(user, password, false);
                runOnUiThread(new Runnable() {
                    public void run() {
            	        verificationCompleted();
                    }
                });
            }

            protected void showError(final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                	verificationError(message);
                    }
                });
            }
        };
        Thread accountCheckThread = new Thread(productCheck);
        accountCheckThread.start();
    }

    private void verificationCompleted() {
        // If the tracker was already dismissed, by an error report or by the user, the finished
        // check is ignored.
        if (accountCheckProgressTracker.isShowing()) {
            accountCheckProgressTracker.dismiss();

            // Error code 1 with no valid stored account puts the message on a field; code 1 with a
            // valid stored account shows an alert; codes 2 and 3 focus the user field and alert;
            // any other code counts as success and saves the account.
            if (productCheck.getAccountError() == 1) {
                boolean valid = controller.getApplicationState()
        		.getGlobalBoolean("/RegistrationScreen/Valid");

                if (!valid) {

                    String prevUser = controller
        		    .getGlobalValue("/RegistrationScreen/User",
        			    "");
                    String prevPassword = controller
        		    .getGlobalValue(
        			    "/RegistrationScreen/Password", "");
                    // Same stored user with a non-empty stored password moves focus to the
                    // password field, so the message below lands there.
                    if (prevUser.equals(getUserName())
        		    && prevPassword.length() > 0) {
                	// Likely a typo when entering the password, so focus on
                	// password field.
                	passwordEditText.requestFocus();
                    }

                    // The message goes on whichever field has focus; if neither does, the password
                    // field is focused and gets it.
                    if (userNameEditText.hasFocus()) {
                	userNameEditText
        		    .setError(productCheck.getAccountErrorMessage());
                    } else if (passwordEditText.hasFocus()) {
                	passwordEditText
        		    .setError(productCheck.getAccountErrorMessage());
                    } else {

                	passwordEditText.requestFocus();
                	passwordEditText
        		    .setError(productCheck.getAccountErrorMessage());
                    }
                } else
                    controller.alert(productCheck.getAccountErrorMessage());
            } else if (productCheck.getAccountError() == 2
        	    || productCheck.getAccountError() == 3) {
                userNameEditText.requestFocus();
                controller.alert(productCheck.getAccountErrorMessage());
            } else {
                saveValues(true);
            }
        }
    }

    /**
     * Reached on the UI thread through ProductCheck.showError; the alert is built before the
     * tracker is dismissed.
     */
    public void verificationError(String message) {
        new AlertDialog.Builder(this)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton("OK", null).create().show();
        accountCheckProgressTracker.dismiss();
    }

    /**
     * Callback for yes button on confirmation of account change.
     */
    public void onClick(DialogInterface dialog, int which) {

        // Runs after "Yes" on the account-change warning; with a different stored account, the
        // check waits until the controller reports updating is safe, cancels and ends the active
        // update, and only then verifies the new account.
        String previousAccount = controller.getGlobalValue(
	    "/RegistrationScreen/User", "");

        if (previousAccount != null && previousAccount.length() > 0
        	&& !previousAccount.equals(getUserName())) {
            // Account changed, but if there is an update going on,
            // we need to make sure it's safe to change the
            // underlying data being updated.
            controller.isSafeToUpdate(new Runnable() {
                public void run() {
                    controller.getUpdateManager().cancelActiveUpdate();
                    controller.getUpdateManager().endUpdate();
                    checkAccountInfo(getUserName(), passwordEditText
        		    .getText().toString());
                }
            });
        } else {
            checkAccountInfo(getUserName(), passwordEditText.getText()
		.toString());
        }
    }

    /**
     * Setting adHostView to null makes the ad guards in onConfigurationChanged and onResume skip
     * their work.
     */
    public void onDestroy() {
        adHostView = null;
        controller.setAccountActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resends the forgot-password request on every resume until one succeeds.
        if (isFromForgotPassword) {
            sendForgotPassword(getIntent().getStringExtra("useremail"));
        }
        if (null != controller && null != adHostView) {
            controller.setAccountActivity(this);
            controller.setAdValuesOnResume(adHostView, contentView,
        	    AccountActivity.this);
            // Local ad state is cleared and then refilled with this screen's view type and name
            // and an empty document id each time the screen resumes.
            adHostView.clearLocalState();
            adHostView.setValueForLocalStateKey(this,
        	    "Panel", Controller.VIEW_TYPE);
            adHostView.setValueForLocalStateKey(this,
        	    Controller.ACCOUNT_SCREEN_VIEW_NAME,
        	    Controller.VIEW_NAME);
            adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
        }
    }

    /**
     * After a successful request the fields are refilled from stored values, replacing what was
     * typed, and the flag is cleared so onResume stops resending.
     */
    private void showForgotPasswordDialog() {
        String username = controller.getGlobalValue(
	    "/RegistrationScreen/User", null);
        String password = controller.getGlobalValue(
	    "/RegistrationScreen/Password", null);
        controller.alert("Your password has been sent to you.  Please check your email.",
	    null);
        userNameEditText.setText(username);
        passwordEditText.setText(password);
        isFromForgotPassword = false;
    }

    /**
     * Acts only when a non-blank user is stored: the new-account button is hidden, and when the
     * flag is true the stored credentials are passed to controller.setAccountInfo.
     */
    public void proceedForActionIfFromNewAccountCreation(
	    boolean isFromWebSignIn) {
        String userName = controller.getGlobalValue(
	    "/RegistrationScreen/User", null);
        if (userName != null && userName.trim().length() > 0) {
            String password = controller.getGlobalValue(
        	    "/RegistrationScreen/Password", null);
            newAccountButton.setVisibility(View.GONE);
            if (isFromWebSignIn) {
                controller.setAccountInfo(this, userName, password);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A history entry for this screen is saved on pause only while the "userInfo" state flag
        // is true.
        if (Controller.getController().getApplicationState()
        .getGlobalBoolean("userInfo")) {
            controller.saveLastViewedScreenHistoryEntry(createCurrentScreenHistoryEntry());
        }

    }

    /**
     * Creates a {@link HistoryEntry} representing the screen that is being shown
     * currently.
     * 
     * @return The {@link HistoryEntry} corresponding to the current screen.
     */
    private HistoryEntry createCurrentScreenHistoryEntry() {
        AccountHistoryScreenEntry historyScreenEntry = new AccountHistoryScreenEntry();
        return historyScreenEntry;
    }

    /**
     * Edits the raw string stored under the given key; OK writes and saves it as typed, while
     * closing the dialog any other way leaves it unchanged.
     */
    private void changeServer(String Title, final String accountName) {

        final ApplicationState state = controller.getApplicationState();
        final EditText edit = new EditText(this);
        edit.setText(state.getGlobalString(accountName));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(Title);
        dialog.setView(edit);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                state.setGlobalString(accountName, edit.getText()
            	    .toString());
                state.save();
            }
        });
        AlertDialog alerta = dialog.create();
        alerta.show();

    }

    /**
     * The progress dialog cannot be cancelled, so the screen waits until the request calls back;
     * the callback posts to the UI thread before touching views, and error level 0 means success.
     */
    private void sendForgotPassword(String emailId) {
        final ProgressDialog progress = new ProgressDialog(this);
        ForgotPasswordRequest request = new ForgotPasswordRequest(controller,
        emailId);
        progress.setMessage("Please wait...");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        request.setForgotPasswordRequestListener(new ForgotPasswordRequestListener() {

            @Override
            public void requestCompleted(final int errorLevel,
        	    final String errorMessage) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progress.dismiss();
                        if (errorLevel == 0) {
                            showForgotPasswordDialog();
                        } else {
                            controller.alert(errorMessage);
                        }
                    }
                });

            }
        });
        request.start();

    }
    /**
     * Handle BACK key by clearing any validation error messages.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clears error popups before the default back handling runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            clearAllValidationErrors();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null checks let this run even when the fields have not been bound yet.
     */
    private void clearAllValidationErrors() {
        if (null != userNameEditText) {
            userNameEditText.setError(null);
        }
        if (null != passwordEditText) {
            passwordEditText.setError(null);
        }
    }
}
