/*
 * Talks to the account web server by posting hand-built XML over HTTP, in order to validate the
 * user's credentials, deregister the device and fetch per-product device vars. A subclass's run
 * method drives the calls. verifyAccount posts the credentials and maps the reply to an
 * account-error code and a user message through parseSuccessValue. When that succeeds, it records
 * the valid flag and calls retrieveDeviceVars. That call merges the returned vars into the
 * application state and notifies every SetVarListener. All steps share the error and warning
 * flags, userValidationMessage and a progress counter that is pushed to an optional
 * ProgressTracker. Call clear before a run; done marks the run complete and, when a tracker is
 * set, drops the listeners.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.Scramble;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.ProgressTracker;
import com.belrilor.mdp.util.StringUtils;
import com.belrilor.mdp.util.TypeConversions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for checks that verify or deregister the user account with the
 * web server and retrieve the device vars.
 */
public abstract class ProductCheck implements Runnable
{
    /**
     * Account-error codes used by verifyAccount and parseSuccessValue; a server ErrorValue element
     * is parsed straight into this int, so values outside these four can also appear.
     */
    public static final int ACCOUNTERROR_NO_ERROR = 0;
    public static final int ACCOUNTERROR_VALIDATION_FAILED = 1;
    public static final int ACCOUNTERROR_MAX_DEVICES_REACHED = 2;
    public static final int ACCOUNTERROR_DEVICE_DEREGISTERED = 3;

    public static String KEY_UPDATE_RESOURCES = "/ProductCheck/UpdateResources";

    public static final String KEY_DELETE = "/ProductCheck/Delete";
    /**
     * KEY_USER and KEY_PASSWORD hold the stored credentials that verifyAccount() and
     * deregisterAccount() send. KEY_VALID records the last verification result, and
     * KEY_USER_DEREGISTERED marks that the server reported the stored user's device as
     * deregistered.
     */
    public static final String KEY_PASSWORD = "/RegistrationScreen/Password";
    public static final String KEY_SERIAL = "/RegistrationScreen/Serial";
    public static final String KEY_USER = "/RegistrationScreen/User";
	public static final String KEY_VALID = "/RegistrationScreen/Valid";
	public static final String KEY_USER_DEREGISTERED = "/ProductCheck/DeregisteredOnWebsite";
    
    protected static final boolean debug = false;

    protected static final String DEVICEVARS_URL = "/conduit/gdt.aspx";
    protected static final String OTA_URL = "/ota/ota.aspx";
    protected static final String CMESTATE_URL = "/conduit/gdr.aspx";
    protected static final String DATATRACKING_URL = "/td.aspx";

    /**
     * Raised by showError, cancel and deregistration failures; while it is set,
     * verifyAccount(boolean) neither stores KEY_VALID nor fetches device vars.
     */
    protected boolean error;
    protected boolean warning;
    protected AbstractController controller;
    protected DownloadItem readerItem;
    protected ProgressTracker progressTracker;
    protected Exception errorException;
    /**
     * Incremented once per completed network step and pushed to progressTracker when one is set.
     */
    protected int progressValue;
    /**
     * Last account-error code; verifyAccount(String, String, boolean) always writes it, while
     * deregisterAccount(String, String) writes it only for an empty user name.
     */
    protected int accountError;
    /**
     * Text for the UI, taken from the server's errormsg element or replaced by one of the fixed
     * messages set in this class.
     */
    protected String userValidationMessage;
    /**
     * Each entry is cast to SetVarListener when notified, and the controller is added as the first
     * entry, so the controller must implement that interface or the first notification throws
     * ClassCastException.
     */
    protected Vector varListeners;
    private boolean completed;
    private String forgotPasswordMessage;

    /**
     * Constructs a ProductCheck instance.
     * @param controller The AbstractController.
     */
    protected ProductCheck(AbstractController controller)
    {
        this.controller = controller;
        this.varListeners = new Vector();
        varListeners.addElement(this.controller);        
    }

    /**
     * Gets the AbstractController.
     * @return The AbstractController.
     */
    public AbstractController getController()
    {
        return controller;
    }

    /**
     * Sets the ProgressTracker.
     * @param tracker The ProgressTracker.
     */
    public void setProgressTracker(ProgressTracker tracker)
    {
        progressTracker = tracker;
    }

    /**
     * Gets the ProgressTracker.
     * @param tracker Not used.
     * @return The ProgressTracker.
     */
    public ProgressTracker getProgressTracker(ProgressTracker tracker)
    {
        return progressTracker;
    }

    /**
     * Sets the progress value.
     * @param value The progress value.
     */
    public void setProgressValue(int value)
    {
        progressValue = value;
    }

    /**
     * Gets the progress value.
     * @return The progress value.
     */
    public int getProgressValue()
    {
        return progressValue;
    }

    /**
     * Determines whether or not an error occurred.  This will also be
     * true if the cancel method was called.
     * @return <code>true</code> if the check was an error.
     */
    public boolean hasError()
    {
        return error;
    }

    /**
     * Gets the error message.
     * @return The error message.
     */
    public String getErrorMessage()
    {
    	String errorString;
    	
		// A blank message falls back to toString(), so an IOException with no message yields its
		// class name rather than an empty string.
		if (errorException != null)
		{
			String message = errorException.getMessage();
			if (message == null || message.trim().length() == 0)
				errorString = errorException.toString();
			else
				errorString = message;
		}
		else
			errorString = "(Unknown Error)";
		return errorString;
    }

    public int getAccountError()
    {
        return accountError;
    }
    
    public String getAccountErrorMessage()
    {        
        // For that one reader key, one brand name in the message is replaced by another. The field
        // itself is overwritten, so the replacement persists for later reads.
        if (controller.getReaderKey().equalsIgnoreCase("ashwinee") == true)
        {
            userValidationMessage = StringUtils.replaceAll(userValidationMessage, "Bookhub", "Partnerco");
        }

        return userValidationMessage;
    }
    
    /**
     * Determines whether or not a warning occurred.
     * @returns <code>true</code> if any warnings occured.
     */
    public boolean hasWarning()
    {
        return warning;
    }

    /**
     * Determines if the check is complete.
     * @return <code>true</code> if the check is complete.
     */
    public boolean isDone()
    {
        return completed;
    }

    /**
     * Cancels the check.
     */
    public void cancel()
    {
        // Only raises the flag; nothing here interrupts a request already in progress, so the
        // effect shows through hasError and the !error checks in verifyAccount(boolean) and
        // deregisterAccount().
        error = true;
    }

    /**
     * Gets the DownloadItem for the reader.
     * @return The DownloadItem for the reader.
     */
    public DownloadItem getReaderItem()
    {
        return readerItem;
    }

    /**
     * Resets the reader item, the progress value, the account error and
     * the completion, warning and error flags.
     */
    protected void clear()
    {
        // Use before reusing an instance for another run; errorException, userValidationMessage
        // and the listeners are not reset, so getErrorMessage can still report an earlier
        // exception.
        readerItem = null;
        progressValue = 0;
        accountError = ACCOUNTERROR_NO_ERROR;
        completed = false;
        warning = error = false;
    }

    /**
     * Returns true only if the reply's root is DeviceVars. An XML parse error just sets warning,
     * while any other failure sets error through showError. The progress step in finally advances
     * exactly once whether the fetch succeeds or fails.
     */
    protected boolean retrieveDeviceVars()
    {
		boolean retrieved = false;
		InputStream is = null;

		try
		{
		    // Connect to the web server and send the request
		    is = WebConnector.postXml("http://" +
		                controller.getGlobalValue(AbstractController.KEY_WEBSERVER,
		                "www.bookserver.example") + DEVICEVARS_URL, getDeviceVarsXml());

            // If we cant open a connection, then error
            if (is == null)
                throw new IOException("Cannot open a connection to the web server");
    		if (parseDeviceVars(is))
        		retrieved = true;
		}
		catch (XMLParseException xpe)
		{
			System.out.println("ProductCheck.retrieveDeviceVars: " + xpe);
            warning = true;
		}
		catch (Exception e)
		{
			showError("Cannot retrieve download information: ", e);
		}
		finally
		{
			DataSource.close(is);
			if (progressTracker != null)
			    progressTracker.update(++progressValue);
		}
		return retrieved;
    }
    
    /**
     * Verifies the stored user and password. With no error, it stores KEY_VALID as true or false,
     * and only on success does it fetch device vars. After a connection failure or an earlier
     * cancel, KEY_VALID keeps its old value.
     */
    protected int verifyAccount(boolean useUsb)
    {
		int valid = verifyAccount(
            controller.getGlobalValue(KEY_USER, ""),
		    controller.getGlobalValue(KEY_PASSWORD, ""), useUsb);

		if (!error)
		{
			ApplicationState applicationState = controller.getApplicationState();
			applicationState.setGlobalBoolean(KEY_VALID, valid == ACCOUNTERROR_NO_ERROR);
			if (valid == ACCOUNTERROR_NO_ERROR)
				retrieveDeviceVars();
		}
		return valid;
    }

    /**
     * Defaults to useUsb true, i.e. the WebConnector.postXml path.
     */
    protected int verifyAccount()
    {
        return verifyAccount(true);
    }
    
    /**
     * Verify the username and password from the website.
     * <p>
     * @return  One of: {@link #ACCOUNTERROR_NO_ERROR}, {@link #ACCOUNTERROR_VALIDATION_FAILED}
     *      {@link #ACCOUNTERROR_MAX_DEVICES_REACHED} or {@link #ACCOUNTERROR_DEVICE_DEREGISTERED}.
     */
    protected int verifyAccount(String userName, String password, boolean useUsb)
    {
        int accountError;
        ApplicationState state;
        
        // A null or empty user name returns VALIDATION_FAILED without any network call; the
        // password is not checked here.
        if (userName == null || userName.length() == 0)
        {
            accountError = ACCOUNTERROR_VALIDATION_FAILED;
            this.accountError = accountError;
        }
        else
        {
            // set up method variables
            accountError = ACCOUNTERROR_VALIDATION_FAILED;
            state = null;
            InputStream is = null;
    
            try
            {
                // Send the XML request to the web server
                String url = "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.bookserver.example") + 
                    OTA_URL;
                    
                // The false branch sends the same body through WebConnector.open and adds an
                // explicit text/xml Content-Type header.
                if (useUsb == true)
                {
                    is = WebConnector.postXml(url, getVerifyAccountXml(userName, password));
                }
                else
                {
                    Hashtable hash = new Hashtable();
                    hash.put("Content-Type", "text/xml");
                    is = WebConnector.open(2, url , getVerifyAccountXml(userName, password), hash);
                }
                
                // If we cant open a connection, then error
                if (is == null)
                    throw new IOException("Cannot open a connection to the web server");
                // Progress advances only after a connection is open, so a failed connection leaves
                // the counter unchanged.
                if (progressTracker != null)
                    progressTracker.update(++progressValue);
                accountError = parseSuccessValue(is);
                
                // If the server rejects the same user name that is already stored with a non-empty
                // password, the generic message set by parseSuccessValue is replaced with a
                // password-mismatch message.
                String prevUser = controller.getGlobalValue(KEY_USER, "");
                String prevPassword = controller.getGlobalValue(KEY_PASSWORD, "");
                if (accountError == ACCOUNTERROR_VALIDATION_FAILED && prevUser.equals(userName) && prevPassword.length() > 0)
                    userValidationMessage = "Your password does not match your Bookhub account. " +
                        "Please correct this now.";
                state = controller.getApplicationState();
                // 3 is ACCOUNTERROR_DEVICE_DEREGISTERED. The flag is set only when the checked
                // name equals the stored user, so probing another account does not mark the stored
                // one. Success clears the flag, and the state is saved in every non-failing case.
                if (accountError == 3)
                {
                    if (userName.equals(state.getGlobalString(KEY_USER)))
                        state.setGlobalBoolean(KEY_USER_DEREGISTERED, true);
                }
                else if (accountError == ACCOUNTERROR_NO_ERROR)
                {
                    state.removeGlobalKey(KEY_USER_DEREGISTERED);
                }
                state.save();
            }
            catch (IOException e)
            {
                // The connection-failure text goes both to userValidationMessage and to the
                // tracker, and the error flag makes the caller skip KEY_VALID; the returned code
                // stays VALIDATION_FAILED.
                userValidationMessage = "Failed to connect to the Bookhub server.  Please " + 
                    "check your network connection and try again.";
                showError("Failed to connect to the Bookhub server.  Please check your network connection and try again.");
            }
            catch (Exception e)
            {
                // Parse failures land here as well, including a non-numeric ErrorValue that makes
                // Integer.parseInt throw; the code stays VALIDATION_FAILED.
                showError("Cannot verify account information: ", e);
            }
            finally
            {
                DataSource.close(is);
            }
    
            // return the success variable
            this.accountError = accountError;
        }
        
        return accountError;
    }

    /**
     * On server success and no error, unregisters every installed title and its package by
     * document ID, plus the CMEUNITS entry. It then wipes and saves the whole application state,
     * so the stored credentials are gone afterwards.
     */
    public boolean deregisterAccount()
    {
		ApplicationState applicationState = controller.getApplicationState();
        boolean deregisterSuccessful = deregisterAccount(
	        controller.getGlobalValue(KEY_USER, ""), controller.getGlobalValue(KEY_PASSWORD, ""));
        if (!error && deregisterSuccessful)
        {
			// Unregister all books
			TitleManager tm = TitleManager.getInstance();
			Title[] titles = tm.getTitles();
			for (int i = 0; i < titles.length; i++)
			{
				Title t = titles[i];
				String docId = t.getDocumentId();

				tm.unregister(docId);
				tm.unregisterPackage(docId);
			}

			// Unregister CMEUNITS
			tm.unregister("CMEUNITS");

			// Remove user config/account info
			applicationState.removeGlobalBranch("");
            applicationState.clearAll();
			applicationState.save();
        }
        return deregisterSuccessful;
    }
    
    /**
     * Returns true only when the server replies with code 0. Failures set error directly without a
     * tracker message, unlike verifyAccount. The user name must be non-null, because length() is
     * called on it.
     */
    protected boolean deregisterAccount(String user, String password)
    {
        boolean result;
        if (user.length() == 0)
        {
            accountError = ACCOUNTERROR_VALIDATION_FAILED;
            result = false;
        }
        else
        {
            // set up method variables
            int deregistrationError = ACCOUNTERROR_VALIDATION_FAILED;
            InputStream is = null;
            
            try
            {
                // Send the XML request to the web server
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(getDeregistrationXml(user, password));
                is = WebConnector.postXml("http://" +
                        controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.bookserver.example") + 
                        OTA_URL, baos.toByteArray());
                // If we cant open a connection, then error
                if (is == null)
                    throw new IOException("Cannot open a connection to the web server");
                
                if (progressTracker != null)
                    progressTracker.update(++progressValue);
                deregistrationError = parseSuccessValue(is);
                
                String prevUser = controller.getGlobalValue(KEY_USER, "");
                String prevPassword = controller.getGlobalValue(KEY_PASSWORD, "");
                if (accountError == ACCOUNTERROR_VALIDATION_FAILED && prevUser.equals(user) && prevPassword.length() > 0)
                    userValidationMessage = "Your password does not match your Bookhub account. " +
                        "Please correct this now.";
            }
            catch (IOException e)
            {
                // Connection failure: the UI message is set, error is raised, and the result stays
                // false because deregistrationError keeps its failed default.
                userValidationMessage = "Failed to connect to the Bookhub server.  Please " + 
                    "check your network connection and try again.";
                error = true;
            }
            catch (Exception e)
            {
                System.out.println(e);
                error = true;
            }
            finally
            {
                DataSource.close(is);
            }
    
            // return the success variable
            result = deregistrationError == ACCOUNTERROR_NO_ERROR;
        }
        return result;
    }

    /**
     * Reads the reply as UTF-8 XML and accepts only a root named DeviceVars, case-insensitive. Its
     * var children become a map keyed PREFIX_PRODVARS/creatorId/varName, which is merged through
     * updateGlobalBranch; each entry that call returns triggers notifications. The state is saved
     * whenever the root matches, even when there are no vars.
     */
    private boolean parseDeviceVars(InputStream is) throws IOException
	{
		boolean success = false;

        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
		if ("DeviceVars".equalsIgnoreCase(rootElement.getName()))
		{
			success = true;
			ApplicationState state = controller.getApplicationState();

			// Parse the device vars
            Hashtable vars = new Hashtable();
            for (Enumeration children = rootElement.enumerateChildren();
                        children.hasMoreElements(); )
            {
                XMLElement childElement = (XMLElement)children.nextElement();
				if ("var".equalsIgnoreCase(childElement.getName()))
	                addVar(childElement, vars);
            }

			// Save the vars in the application state and notify the listeners
			if (vars.size() > 0)
			{
			    Hashtable updatedItems = state.updateGlobalBranch(AbstractController.PREFIX_PRODVARS, vars);
				if (updatedItems.size() > 0)
				{
					for (Enumeration keys = updatedItems.keys(); keys.hasMoreElements(); )
					{
					    String key = (String)keys.nextElement();
					    String val = (String)updatedItems.get(key);
					    String prefix = AbstractController.PREFIX_PRODVARS + "/";

						// Example: with prefix "P/", key "P/abc/name" gives slashPos 5, creatorId
						// "abc" and varName "name". Keys outside the prefix, or with no second
						// slash, get no per-var callback.
						int pos = key.indexOf(prefix);
						if (pos == 0)
						{
							int slashPos = key.indexOf('/', prefix.length());
							if (slashPos > pos)
							{
								String creatorId = key.substring(prefix.length(), slashPos);
								String varName = key.substring(slashPos + 1);
								// An empty returned value counts as removed, a key present in this
								// reply counts as added, and any other returned key counts as
								// changed.
								if (val != null && val.length() == 0)
									notifyVarRemoved(creatorId, varName);
								else if (vars.containsKey(key))
				                    notifyVarAdded(creatorId, varName, val);
				                else
				                    notifyVarChanged(creatorId, varName, val);
							}
						}

                        // Called once per returned entry inside the loop, so listeners get
                        // varsChanged as many times as there are updated entries.
                        notifyVarsChanged();
				    }
				}
			}

			state.save();
		}
		return success;
    }

    /**
     * Accepts either a root named ErrorValue or a root whose single child is ErrorValue and
     * returns that content as an int. Example: <r><ErrorValue>2</ErrorValue></r> gives 2; any
     * other shape gives -1.
     */
    protected int parseErrorValue(InputStream is) throws IOException
    {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
    
        return ("ErrorValue".equalsIgnoreCase(rootElement.getName()) ?
            TypeConversions.stringToInt(rootElement.getContent()) :
            (rootElement.countChildren() == 1 && "ErrorValue".equalsIgnoreCase(((XMLElement)rootElement.getChildren().elementAt(0)).getName())) ?
                TypeConversions.stringToInt(((XMLElement)rootElement.getChildren().elementAt(0)).getContent()) : -1);
    }

    /**
     * Children are read in order and a later one overrides: success gives 0, failed gives 1, and
     * ErrorValue gives its trimmed integer, so <success/><ErrorValue>2</ErrorValue> yields 2. A
     * final result of 1 replaces any errormsg with the fixed invalid-credentials text.
     */
    protected int parseSuccessValue(InputStream is) throws IOException
    {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
    
        int retValue = ACCOUNTERROR_VALIDATION_FAILED;
    
        if (rootElement != null)
        {
            for (Enumeration children = rootElement.enumerateChildren();
                        children.hasMoreElements(); )
            {
                XMLElement childElement = (XMLElement)children.nextElement();
                if ("success".equalsIgnoreCase(childElement.getName()))
                    retValue = ACCOUNTERROR_NO_ERROR;
                else if ("failed".equalsIgnoreCase(childElement.getName()))
                    retValue = ACCOUNTERROR_VALIDATION_FAILED;
                else if ("errormsg".equalsIgnoreCase(childElement.getName()))
                    userValidationMessage = childElement.getContent();
                else if ("ErrorValue".equalsIgnoreCase(childElement.getName()))
                    retValue = Integer.parseInt(childElement.getContent().trim());
            }
        }
        
        if (retValue == ACCOUNTERROR_VALIDATION_FAILED)
        {
            userValidationMessage = "Your username (Bookhub account email address) or" +
                " password is not valid.  Please re-enter.";
        }
    
        return retValue;
    }
	
	public String getForgotPasswordMessage()
	{
		return forgotPasswordMessage;
	}

	/**
	 * A var is kept only when it has all of creatorID, varName and varValue (tag names
	 * case-insensitive); otherwise it is silently dropped. If a tag repeats, the last one wins.
	 */
	private void addVar(XMLElement element, Hashtable vars)
	{
		String creatorId = null;
		String varName = null;
		String value = null;
		
		for (Enumeration children = element.enumerateChildren();
					children.hasMoreElements(); )
		{
		    XMLElement childElement = (XMLElement)children.nextElement();
		    String tagName = childElement.getName();

			if ("creatorID".equalsIgnoreCase(tagName))
				creatorId = childElement.getContent();
			else if ("varName".equalsIgnoreCase(tagName))
				varName = childElement.getContent();
			else if ("varValue".equalsIgnoreCase(tagName))
				value = childElement.getContent();
		}
		if (creatorId == null || varName == null || value == null)
			return;
			
		// A configured non-blank email prefix is stripped from the front of the value; for
		// example, prefix "ab_" turns "ab_x" into "x".
		String emailPrefix = controller.getGlobalValue(AbstractController.KEY_EMAILPREFIX, "");
		if (emailPrefix.trim().length() > 0 && value.startsWith(emailPrefix))
			value = value.substring(emailPrefix.length());

		// Uses the same key layout that parseDeviceVars splits back into creatorId and varName.
		String globalKey = AbstractController.PREFIX_PRODVARS + "/" + creatorId + "/" + varName;
		vars.put(globalKey, value);
	}
    
    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addSetVarListener(SetVarListener listener)
    {
        varListeners.addElement(listener);
    }
    
    /**
     * Each notifier walks the listeners in registration order, reads the size once, skips null
     * entries and casts every other entry to SetVarListener.
     */
    private void notifyVarChanged(String creatorId, String varName, String value)
    {
        int n = varListeners.size();
        for (int i = 0; i < n; i++)
        {
            SetVarListener l = (SetVarListener)varListeners.elementAt(i);
            if (l != null)
                l.varChanged(creatorId, varName, value);
        }
    }

    private void notifyVarAdded(String creatorId, String varName, String value)
    {
        int n = varListeners.size();
        for (int i = 0; i < n; i++)
        {
            SetVarListener l = (SetVarListener)varListeners.elementAt(i);
            if (l != null)
                l.varAdded(creatorId, varName, value);
        }
    }

    private void notifyVarRemoved(String creatorId, String varName)
    {
        int n = varListeners.size();
        for (int i = 0; i < n; i++)
        {
            SetVarListener l = (SetVarListener)varListeners.elementAt(i);
            if (l != null)
                l.varRemoved(creatorId, varName);
        }
    }

    private void notifyVarsChanged()
    {
        int n = varListeners.size();
        for (int i = 0; i < n; i++)
        {
            SetVarListener l = (SetVarListener)varListeners.elementAt(i);
            if (l != null)
                l.varsChanged();
        }
    }

	/**
     * Signals the completion of the check.
     */
    protected void done()
    {
        // The warning is reported before done() on the tracker. Listeners are cleared only when a
        // tracker is set, so without one they stay registered for later runs.
        completed = true;
        if (progressTracker != null)
        {
            if (warning)
                progressTracker.warning("Some information could not be retrieved");
            progressTracker.done();
            
            if (varListeners != null && varListeners.size() > 0)
                varListeners.removeAllElements();
        }
    }

    /**
     * Displays an error message.
     * @param msg The error message.
     */
    private void showError(String msg)
    {
        // Unlike the two-argument overload, this leaves errorException untouched, so
        // getErrorMessage can still return an earlier exception's text or "(Unknown Error)".
        error = true;
        if (progressTracker != null)
            progressTracker.error(msg);
    }

    /**
     * Displays an error message.  The error message is appended with the
     * error message from the given exception.
     * @param msg The error message.
     * @param e The exception.
     */
    protected void showError(String msg, Exception e)
    {
        if (e != null)
            System.out.println("ProductCheck.showError: " + e);
        error = true;
		// Stored before the message is built, so the appended text comes from this exception; a
		// null exception appends "(Unknown Error)".
		errorException = e;
        if (progressTracker != null)
            progressTracker.error(msg + getErrorMessage());
    }

    /**
     * Escapes the XML special characters of a value put into a request.
     */
    private static String escapeXml(String s)
    {
        // Example: "a&b" becomes "a&amp;b". A null input stays null, and StringBuffer.append then
        // writes the text "null" into the request.
        if (s == null)
            return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Constructs the XMl to retrieve the device vars
     */
    private byte[] getDeviceVarsXml()
    {
		// Only the email and password are escaped; the reader key and device ID are inserted as
		// they are. The bytes are UTF-8 to match the XML declaration, falling back to the platform
		// default charset.
		DataSource ds = DataSource.getInstance();

		// the xml place holder
		StringBuffer sb = new StringBuffer();
		
		// put the xml together
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<DeviceVarsRequest>\n  <unknownAccount>\n    <readerkey>");
		sb.append(controller.getReaderKey());
		sb.append("</readerkey>\n  <deviceID>");
		sb.append(ds.getDeviceId());
		sb.append("</deviceID>\n");
		sb.append("    <user>\n      <Email>");
		sb.append(escapeXml(controller.getUserIdWithPrefix()));
		sb.append("</Email>\n      <password>");
		sb.append(escapeXml(controller.getGlobalValue(KEY_PASSWORD, "")));
		sb.append("</password>\n    </user>\n  </unknownAccount>\n</DeviceVarsRequest>");

        byte[] bytes;
        try
        {
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex)
        {
            System.out.println("ProductCheck.getDeviceVarsXml: " + ueex);
            bytes = sb.toString().getBytes();
        }
        return bytes;
    }

    private byte[] getVerifyAccountXml(String userName, String password)
    {
		// Adds the OS ID and device name to what the device-vars request carries, and passes the
		// given user name through getUserIdWithPrefix.
		DataSource ds = DataSource.getInstance();
        controller.getApplicationState();

		// the xml place holder
		StringBuffer sb = new StringBuffer();
		
		// put the xml together
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<UserValidationRequest>\n  <Header>\n    <readerkey>");
		sb.append(controller.getReaderKey());
		sb.append("</readerkey>\n  <deviceID>");
		sb.append(ds.getDeviceId());
		sb.append("</deviceID>\n    <os>");
		sb.append(ds.getOsId());
		sb.append("</os>\n    <Email>");
		sb.append(escapeXml(controller.getUserIdWithPrefix(userName)));
		sb.append("</Email>\n    <password>");
		sb.append(escapeXml(password));
		sb.append("</password>\n    <device>");
		sb.append(ds.getDeviceName());
		sb.append("</device>\n  </Header>\n</UserValidationRequest>");

        byte[] bytes;
        try
        {
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex)
        {
            System.out.println(ueex);
            bytes = sb.toString().getBytes();
        }
        return bytes;
    }
    
    private byte[] getDeregistrationXml(String user, String password)
    {
		// Same layout as the validation request, but the email is the user name exactly as given,
		// with no prefix applied.
		DataSource ds = DataSource.getInstance();
        StringBuffer sb = new StringBuffer();

        controller.getApplicationState();

		// put the xml together
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<DeviceDeregistrationRequest>\n  <Header>\n    <readerkey>");
		sb.append(controller.getReaderKey());
		sb.append("</readerkey>\n  <deviceID>");
		sb.append(ds.getDeviceId());
		sb.append("</deviceID>\n    <os>");
		sb.append(ds.getOsId());
		sb.append("</os>\n    <Email>");
		sb.append(escapeXml(user));
		sb.append("</Email>\n    <password>");
		sb.append(escapeXml(password));
		sb.append("</password>\n    <device>");
		sb.append(ds.getDeviceName());
		sb.append("</device>\n  </Header>\n</DeviceDeregistrationRequest>");

        byte[] bytes;
        try
        {
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex)
        {
            System.out.println(ueex);
            bytes = sb.toString().getBytes();
        }
        return bytes;
    }

    private byte[] getDeregistrationXml()
    {
        ApplicationState applicationState = controller.getApplicationState();

        return getVerifyAccountXml(
            applicationState.getGlobalString("/RegistrationScreen/User"),
            applicationState.getGlobalString("/RegistrationScreen/Password"));
    }

	/**
	* Gets the list of products for a given code.
	* @param code The scrambled product codes.
	* @return The array of <code>DownloadInfo</code> objects.
	*/
    public static DownloadInfo[] getProductsFor(Scramble code)
    {
		// Products are keyed by document ID, so a duplicate ID keeps only the last decoded entry.
		// An installed title with the same ID copies its version and release date into that entry.
		// The output follows Hashtable enumeration order, not decode order.
		Hashtable lookup = new Hashtable();
		ProductInfo[] productInfos = code.decodeBundleString();
		
		int i;
		for (i = 0; i < productInfos.length; i++)
		{
			ProductInfo productInfo = productInfos[i];
			lookup.put(productInfo.getDocumentId(), new DownloadInfo(productInfo));
		}

		Title[] titles = TitleManager.getInstance().getTitles();
		for (i = 0; i < titles.length; i++)
		{
			Title title = titles[i];
			DownloadInfo downloadInfo = (DownloadInfo)lookup.get(title.getDocumentId());
			if (downloadInfo != null)
			{
				downloadInfo.setVersion(title.getVersion());
				downloadInfo.setReleaseDate(title.getReleaseDate());
			}
		}

		DownloadInfo[] products = new DownloadInfo[lookup.size()];
		Enumeration lookupItems = lookup.elements();
		i = 0;
		while (lookupItems.hasMoreElements())
			products[i++] = (DownloadInfo)lookupItems.nextElement();
		
		return products;
    }

    /**
     * Buffers the whole stream in memory, closes the original and prints it decoded with the
     * platform default charset. It returns a fresh stream over the same bytes so the reply can
     * still be parsed. The read loop stops when read returns 0 or -1.
     */
    protected InputStream debugOutput(InputStream in) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        for (bytesRead = in.read(buffer); bytesRead > 0; bytesRead = in.read(buffer))
            baos.write(buffer, 0, bytesRead);
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
        String s = new String(baos.toByteArray());
        System.out.println("Result: " + s);
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
