package com.belrilor.mdp.install;

import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the queued "Email Me" requests to the web server.  The records
 * stored by the EmailMeManager are streamed inside an EmailMeRequest; the
 * queue is cleared once the server accepted them (ErrorValue 0), otherwise
 * they are sent again with the next check.
 */
public class EmailMeInfoCheck extends RecordUploadCheck {

    public EmailMeInfoCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        clear();      // Clear any previous error or warning flags

        if (progressTracker != null) {
            progressTracker.start("Sending Email Me requests...");
            // Same two-step progress as the other upload checks, and only when a tracker is set.
            progressTracker.update(0, 2, progressValue);
        }

        updateEmailMeInfo();

        done();
    }

    protected void updateEmailMeInfo() {
        // Sends to OTA_URL on the configured web server host, falling back to the default host
        // when unset.
        uploadRecords("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + OTA_URL,
                "EmailMeRequest", "EmailMeInfoCheck.updateEmailMeInfo", "Cannot send Email Me requests: ");
    }

    protected boolean containsRecords() {
        return TitleManager.getInstance().getEmailMeManager().containsEmailMeRecords();
    }

    protected InputStream openRecords() throws IOException {
        return TitleManager.getInstance().getEmailMeManager().openInputStream();
    }

    protected void clearRecords() {
        TitleManager.getInstance().getEmailMeManager().clear();
    }
}
