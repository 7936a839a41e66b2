package com.belrilor.mdp.install;

import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the queued requests to email attachments (PDFs of a topic) to the
 * web server.  The EmailAttachmentRequest records stored by the
 * EmailAttachmentManager are streamed inside an EmailAttachmentsRequest;
 * the queue is cleared once the server accepted them (ErrorValue 0),
 * otherwise they are sent again with the next check.
 */
public class EmailAttachmentInfoCheck extends RecordUploadCheck {

    public EmailAttachmentInfoCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        clear();      // Clear any previous error or warning flags

        if (progressTracker != null) {
            progressTracker.start("Sending email attachment requests...");
            // The tracker is optional; without one the check runs silently. Progress starts at
            // step 0 of 2.
            progressTracker.update(0, 2, progressValue);
        }

        updateEmailAttachmentInfo();

        done();
    }

    protected void updateEmailAttachmentInfo() {
        // The host is the configured web server, or the default host when none is set, with
        // OTA_URL as the path.
        uploadRecords("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + OTA_URL,
                "EmailAttachmentsRequest", "EmailAttachmentInfoCheck.updateEmailAttachmentInfo",
                "Cannot send email attachment requests: ");
    }

    protected boolean containsRecords() {
        return TitleManager.getInstance().getEmailAttachmentManager().containsEmailAttachmentRecords();
    }

    protected InputStream openRecords() throws IOException {
        return TitleManager.getInstance().getEmailAttachmentManager().openInputStream();
    }

    protected void clearRecords() {
        TitleManager.getInstance().getEmailAttachmentManager().clear();
    }
}
