/*
 * Builds registration requests as GET URLs, sends them to the configured web server, and turns the
 * ampersand-separated reply into a status, an optional unlock code and an optional message URL.
 * The public register, trial and transfer methods all funnel into the private register method,
 * which clears the per-request results first, so the getters describe only the last request sent.
 * Failures are reported through the optional progress tracker and set an error flag that cancel
 * also sets; only the free-product loop reads that flag. Each public register, trial and transfer
 * method calls done on the tracker after its requests finish.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.impl.WebConnector;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ProgressTracker;
import com.belrilor.mdp.util.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class handles the web calls to register one or more serial numbers.  It
 * presents the UI feedback as well.
 */
public final class RegistrationItem {

    /**
     * Supplies the web server host, the account login and password, and receives each accepted
     * unlock code.
     */
    private AbstractController controller;
    /**
     * Set by showError and cancel and never cleared, so once true every later registerFreeProducts
     * call skips all its items.
     */
    private boolean error;
    /**
     * Replaced on each showError; a null here, as for errors built from server codes, makes
     * getErrorMessage return an empty string.
     */
    private Exception errorException;
    /**
     * May stay null; every use is guarded, so registration then runs without any feedback.
     */
    private ProgressTracker progressTracker;

    public RegistrationItem(AbstractController controller) {
        this.controller = controller;
    }

    /**
     * Must be set before calling a register method, since warnings and errors are sent to it while
     * the request is processed.
     */
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }
    /**
     * Each request leaves exactly one of these values in registrationStatus, even though they are
     * laid out as bit flags; isRegistered tests two of them with a mask.
     */
    public static final int STATUS_INCOMPLETE = 0;
    public static final int STATUS_REGISTERED = 0x1;
    public static final int STATUS_REGISTERED_NEEDS_REFRESH = 0x2;
    public static final int STATUS_TRANSFER_NEEDED = 0x4;
    public static final int STATUS_SERIAL_REJECTED = 0x8;
    public static final int STATUS_INVALID_LOGIN = 0x10;
    public static final int STATUS_OTHER_ERROR = 0x20;
    /**
     * Reset to STATUS_INCOMPLETE at the start of every request and set by processResult; an
     * exception before parsing leaves it at STATUS_INCOMPLETE.
     */
    private int registrationStatus;
    /**
     * Filled from the reply's uc= token; stays null when the reply carries none or it fails to
     * parse.
     */
    private UnlockCode unlockCode;
    /**
     * Taken as it stands from the reply's url= token, without decoding.
     */
    private String messageUrl;

    /**
     * Returns the status of the last registration attempt, one of the
     * STATUS_ values.
     */
    public int getStatus() {
        return registrationStatus;
    }

    public UnlockCode getUnlockCode() {
        return unlockCode;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    /**
     * Determines whether a single serial number registration attempt succeeded.
     * This means an unregistered trial was accepted and may need refresh or 
     * a serial number was registered successfully and may need an asset 
     * refresh.
     */
    public boolean isRegistered() {
        // The mask is 0x3, so only the two registered values give a nonzero result; for example
        // STATUS_TRANSFER_NEEDED (0x4) & 0x3 is 0, giving false.
        return (registrationStatus & (STATUS_REGISTERED | STATUS_REGISTERED_NEEDS_REFRESH)) != 0;
    }

    /**
     * Only stops the loop in registerFreeProducts between items; a request already sent, or the
     * serial-number array loop, is not interrupted.
     */
    public void cancel() {
        error = true;
    }

    /**
     * Registers a single serial number.
     */
    public void register(SerialNumber serialNumber) {
        // done is signalled whether or not registration succeeded; the outcome is read afterwards
        // through getStatus and getUnlockCode.
        registerSerialNumber(serialNumber);
        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     * Registers a list of serial numbers.
     */
    public void register(SerialNumber[] serialNumbers) {
        // Every serial number is tried regardless of earlier failures, and the status getters
        // afterwards reflect only the last one.
        for (int i = 0; i < serialNumbers.length; i++) {
            registerSerialNumber(serialNumbers[i]);
        }
        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     * Registers downloaded free trial stuff including channels.
     * Stops at the first failure.
     */
    public void registerFreeProducts(DownloadItem[] downloadItems) {
        // Holds both SerialNumber objects and creator ids, matched with equals, so each serial
        // number and each channel group is registered at most once per call.
        Vector alreadyRegistered = new Vector();
        // Checking error here makes the first reported failure, or a cancel, end the loop.
        for (int i = 0, n = downloadItems.length; i < n && !error; i++) {
            DownloadItem downloadItem = downloadItems[i];
            DownloadInfo downloadInfo = downloadItem.getDownloadInfo();
            if (downloadInfo != null && downloadInfo.getSerialNumber() != null) {
                SerialNumber serialNumber = downloadInfo.getSerialNumber();
                if (!alreadyRegistered.contains(serialNumber)) {
                    // The download carries its own serial number, so register it
                    alreadyRegistered.addElement(serialNumber);
                    registerSerialNumber(serialNumber);
                }
            } else {
                // A channel product first registers its creator's group trial, once per creator
                // id, before its own product trial.
                if (downloadItem.isChannelProduct() && !alreadyRegistered.contains(downloadItem.getCreatorId())) {
                    // Register the channel group
                    alreadyRegistered.addElement(downloadItem.getCreatorId());
                    TitleGroup titleGroup = TitleManager.getInstance().getTitleGroupByCreatorId(downloadItem.getCreatorId());
                    if (titleGroup != null) {
                        Title title = titleGroup.getSingleTitle();
                        if (title != null) {
                            // The key sent as the sn value comes from the single title's GroupName
                            // attribute; a group without a single title or that attribute is
                            // skipped silently.
                            String groupKey = title.getConfigurationAttribute("GroupName");
                            if (groupKey != null) {
                                registerTrial(groupKey);
                            }
                        }
                    }
                }
                // The product trial is skipped if the group registration just reported an error.
                if (!error) {
                    registerTrial(downloadItem.getProductKey());
                }
            }
        }
        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     * Transfers registration from another device.
     */
    public void transferRegistration(SerialNumber serialNumber, UnlockCode unlockCode) {
        // Differs from a normal registration by carrying the current unlock code in uc and sending
        // whataction=1.
        StringBuffer rq = new StringBuffer();
        rq.append("http://");
        rq.append(controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.meridex.example"));
        rq.append(REGISTRATION_URL);
        rq.append("?sn=");
        rq.append(serialNumber.toString());
        rq.append("&di=");
        rq.append(DataSource.getInstance().getDeviceId());
        rq.append("&uc=");
        rq.append(unlockCode.toString());
        rq.append("&em=");
        // User id and password are percent-encoded because they may contain separators such as &
        // or =, while the other values are appended as they are.
        percentEncode(controller.getUserIdWithPrefix(), rq);
        rq.append("&passwd=");
        percentEncode(controller.getGlobalValue("/RegistrationScreen/Password", ""), rq);
        rq.append("&whataction=1&conduit=1&os=");
        rq.append(DataSource.getInstance().getOsId());
        rq.append("&type=register");
        register(serialNumber, rq.toString(), false);
        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     * Registers a single trial.
     */
    private boolean registerTrial(String groupKey) {
        // The group or product key takes the place of the serial number and type=trial is sent;
        // the boolean result is ignored by its callers.
        StringBuffer rq = new StringBuffer();
        rq.append("http://");
        rq.append(controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.meridex.example"));
        rq.append(REGISTRATION_URL);
        rq.append("?sn=");
        rq.append(groupKey);
        rq.append("&di=");
        rq.append(DataSource.getInstance().getDeviceId());
        rq.append("&em=");
        percentEncode(controller.getUserIdWithPrefix(), rq);
        rq.append("&passwd=");
        percentEncode(controller.getGlobalValue("/RegistrationScreen/Password", ""), rq);
        rq.append("&whataction=0&conduit=1&os=");
        rq.append(DataSource.getInstance().getOsId());
        rq.append("&type=trial");
        // Passing isTrial=true makes processResult skip the unlock code checks and stay silent on
        // rejected trials.
        return register(null, rq.toString(), true);
    }

    /**
     * Registers a single serial number.
     */
    private void registerSerialNumber(SerialNumber serialNumber) {
        // Builds the whataction=0, type=register request; any failure is reported through
        // showError rather than returned.
        StringBuffer rq = new StringBuffer();
        rq.append("http://");
        rq.append(controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.meridex.example"));
        rq.append(REGISTRATION_URL);
        rq.append("?sn=");
        rq.append(serialNumber.toString());
        rq.append("&di=");
        rq.append(DataSource.getInstance().getDeviceId());
        rq.append("&em=");
        percentEncode(controller.getUserIdWithPrefix(), rq);
        rq.append("&passwd=");
        percentEncode(controller.getGlobalValue("/RegistrationScreen/Password", ""), rq);
        rq.append("&whataction=0&conduit=1&os=");
        rq.append(DataSource.getInstance().getOsId());
        rq.append("&type=register");
        register(serialNumber, rq.toString(), false);
    }

    /**
     * Each character is reduced to its low byte; reserved URL characters, control characters,
     * space and codes 127 and above become % plus lowercase hex. For example '@' (64) gives %40,
     * while letters and digits pass through unchanged.
     */
    private void percentEncode(String s, StringBuffer buf) {
        for (int i = 0, n = s.length(); i < n; i++) {
            int code = ((int) s.charAt(i)) & 0xff;
            switch (code) {
                case '&':           // special characters that start a new field
                case '?':
                case '=':           // special characters that denote values
                case '!':           // other special characters
                case '@':
                case ':':
                case '[':
                case ']':
                case '/':           // extra valuable characters that must be encoded
                case '+':
                case '$':
                case ';':
                case '%':
                case ',':
                case '\'':
                case '(':
                case ')':
                case '*':
                case '#':
                    buf.append('%');
                    buf.append(Integer.toHexString(code));
                    break;
                default:
                    // Covers characters not in the list above, such as a space (32) giving %20 or
                    // code 200 giving %c8.
                    if (code <= 32 || code >= 127) {
                        buf.append('%');
                        buf.append(Integer.toHexString(code));
                    } else {
                        buf.append((char) code);
                    }
            }
        }
    }

    /**
     * Clears the previous results, reads the whole response into memory and hands it to
     * processResult; any exception, including the null-stream case turned into an IOException,
     * goes through showError and makes the method return false.
     */
    private boolean register(SerialNumber serialNumber, String urlStr, boolean isTrial) {
        boolean result = false;
        registrationStatus = 0;
        unlockCode = null;
        messageUrl = null;
        InputStream inputStream = null;
        try {
            inputStream = WebConnector.get(urlStr);
            if (inputStream == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reading until read returns a non-positive count collects the full body before
            // parsing, since tokens may span several reads.
            int bytesRead = inputStream.read(buffer);
            while (bytesRead > 0) {
                baos.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }
            // Decoded with the platform default charset.
            String responseString = new String(baos.toByteArray());
            result = processResult(serialNumber, responseString, isTrial);
        } catch (Exception ex) {
            showError("Registration failed: ", ex);
        } finally {
            // Wrapped so that a failure while closing, or a stream that never opened, cannot
            // replace the result or the reported error.
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Prefers the exception message, falling back to toString when the message is null or blank;
     * returns an empty string when the last error came from a server code rather than an
     * exception.
     */
    public String getErrorMessage() {
        String s = "";
        if (errorException != null) {
            s = errorException.getMessage();
            if (s == null || s.trim().length() == 0) {
                s = errorException.toString();
            }
        }
        return s;
    }

    /**
     * Records the failure before notifying the tracker, so getErrorMessage already sees the new
     * exception when the message is built; with a null exception the tracker gets just s.
     */
    private void showError(String s, Exception ex) {
        if (ex != null) {
            System.out.println("RegistrationItem.showError: " + ex);
        }
        error = true;
        errorException = ex;
        if (progressTracker != null) {
            progressTracker.error(s + getErrorMessage());
        }
    }

    private boolean processResult(SerialNumber serialNumber, String response,
            boolean isTrial) {
        boolean result;
        // The reply is a list of name=value tokens separated by &; unknown tokens are ignored, and
        // a repeated token overwrites the earlier value.
        StringParser sp = new StringParser(response, "&");
        int errId = 0;
        String errStr = null;
        while (sp.hasMoreTokens()) {
            String token = sp.nextToken();
            if (token.startsWith("err=")) {
                try {
                    // A missing or non-numeric err token leaves errId at 0, which the switch below
                    // treats as success.
                    errId = Integer.parseInt(token.substring(4));
                } catch (NumberFormatException ex) {
                }
            } else if (token.startsWith("uc=")) {
                try {
                    unlockCode = new UnlockCode(token.substring(3));
                } catch (Exception ex) {
                    System.out.println("RegistrationItem.processResult: " + ex);
                }
            } else if (token.startsWith("errstr=")) {
                errStr = token.substring(7).trim();
                if (errStr.length() == 0) {
                    errStr = null;
                }
            } else if (token.startsWith("url=")) {
                messageUrl = token.substring(4);
            }
        }
        // Codes 0 and 12 mean success, 4 needs a transfer, 11 a failed login, 3 and 5 to 10 a
        // rejected serial number, and everything else, including 1 and 2, an other error.
        switch (errId) {
            case 0:         // No error
            case 12:
                registrationStatus = STATUS_REGISTERED;
                // For real serial numbers success also requires a valid unlock code, and an
                // expired premium subscription turns success into rejection.
                if (!isTrial) {
                    if (unlockCode == null || !unlockCode.isValid()) {
                        // The product was registered but the unlock code is
                        // not valid.
                        registrationStatus = STATUS_OTHER_ERROR;
                        showError("There was a problem while registering your serial number.  Please try again or contact Meridex.  Error 120.", null);
                        result = false;
                        break;
                    }
                    // An expired non-premium subscription still counts as registered but needs a
                    // refresh, with a warning so the user knows why.
                    if (unlockCode.isSubscriptionExpired()) {
                        if (unlockCode.isPremiumSubscription()) {
                            // This is invalid!
                            registrationStatus = STATUS_SERIAL_REJECTED;
                            showError("This serial number has expired.  Please renew your Meridex resource from www.meridex.example or an authorized Meridex reseller.", null);
                            result = false;
                            break;
                        }
                        registrationStatus = STATUS_REGISTERED_NEEDS_REFRESH;
                        if (progressTracker != null) {
                            progressTracker.warning("The subscription for this serial number has expired.  The download information will be refreshed to determine whether the Meridex resource(s) are still available");
                        }
                    } else if (needsRegistrationFirst(serialNumber)) {
                        // Serial numbers that must be registered before their unlock code is used
                        // in refreshes also get the refresh status.
                        registrationStatus = STATUS_REGISTERED_NEEDS_REFRESH;
                    }
                    // Only reached for non-trials that passed the checks above, so the controller
                    // never receives an invalid code or an expired premium one.
                    controller.addUnlockCode(unlockCode);
                }
                // This class only announces the extra information; the URL itself is exposed
                // through getMessageUrl.
                if (messageUrl != null && progressTracker != null) {
                    progressTracker.warning("There is more information that will now be displayed...");
                }
                result = true;
                break;
            case 4:         // Registration needs transfer
                registrationStatus = STATUS_TRANSFER_NEEDED;
                showError(getMessage(errId, errStr), null);
                result = false;
                break;
            // A bad login reports nothing and leaves error unset, so callers must check getStatus
            // for STATUS_INVALID_LOGIN, and the free-product loop keeps going.
            case 11:        // Bad login
                registrationStatus = STATUS_INVALID_LOGIN;
                result = false;
                break;
            case 3:         // Serial number rejected
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                registrationStatus = STATUS_SERIAL_REJECTED;
                // Rejected trials are silent and do not set error, so registerFreeProducts goes on
                // to the next item.
                if (!isTrial) {
                    showError(getMessage(errId, errStr), null);
                }
                result = false;
                break;
            case 1:         // System error
            case 2:
            default:
                registrationStatus = STATUS_OTHER_ERROR;
                showError(getMessage(errId, errStr), null);
                result = false;
        }
        return result;
    }

    /**
     * A server-supplied errstr wins and gets " (Error n)" appended; otherwise the code indexes
     * defaultMessages. For example errId 4 with no errstr yields entry 4, and errId 42 yields the
     * generic text ending in "Error 42.".
     */
    private String getMessage(int errId, String errStr) {
        String s = errStr;
        if (s == null || s.trim().length() == 0) {
            if (errId >= 0 && errId < defaultMessages.length) {
                s = defaultMessages[errId];
            } else {
                s = "There was a system problem while registering your serial number.  "
                        + "Please visit http://www.meridex.example/help for further "
                        + "assistance.  Error " + errId + ".";
            }
        } else {
            s += " (Error " + errId + ")";
        }
        return s;
    }
    /**
     * Indexed by server error code, so the order must match the codes handled in processResult;
     * the 13 entries cover codes 0 to 12.
     */
    private static final String[] defaultMessages = {
        // The first message is the success message; it is never shown since
        // getMessage is only used for errors.
        "You successfully registered your serial number.",
        "There was a system problem while registering your serial number.  Please visit http://www.meridex.example/help for further assistance.  Error 1.",
        "There was a system problem while registering your serial number.  Please visit http://www.meridex.example/help for further assistance.  Error 2.",
        "This serial number is already in use by a different Meridex account.  Please try a different serial number, a different Meridex account, or visit http://www.meridex.example/help for further assistance.",
        "This serial number is registered for a different device.  You can transfer your registration a limited number of times.  To transfer, remove the Meridex resource from the other device and continue.",
        "This serial number is inactive.  Please try a different serial number, or visit http://www.meridex.example/help for further assistance.",
        "This serial number is registered for a different device.  You cannot transfer your registration any more.  Please visit http://www.meridex.example/help for further assistance.",
        "This serial number is already in use by a different Meridex account.  Please try a different serial number, a different Meridex account, or visit http://www.meridex.example/help for further assistance.",
        "This serial number includes a Meridex resource that has been discontinued.  Please try a different serial number, or visit http://www.meridex.example/help for further assistance.",
        "This serial number was transferred to a different device.  Please try a different serial number, or visit http://www.meridex.example/help for further assistance.",
        "There was a system problem while registering your serial number.  Please try again later, or visit http://www.meridex.example/help for further assistance.  Error 10.",
        "Your Meridex login failed.  Please verify your Meridex account info.",
        "You successfully registered your trial."
    };
    /**
     * Path appended after the configured host; each request adds its query string to it.
     */
    private static final String REGISTRATION_URL = "/conduit/cm.aspx";

    /**
     * This method determines whether the passed serial number needs to be 
     * registered before its unlock code is allowed in refreshes. 
     */
    public static boolean needsRegistrationFirst(SerialNumber serialNumber) {
        // True for dynamic channel serial numbers or those whose reseller string equals "BT";
        // calling equals on the literal means a null reseller string simply gives false.
        return (serialNumber.isDynamicChannel() || "BT".equals(serialNumber.getResellerString()));
    }
}
