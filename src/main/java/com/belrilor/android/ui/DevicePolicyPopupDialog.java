/*
 * Shows a themed notice over HomeActivity with a single exit button that dismisses it. Stopping
 * the dialog, whether through the button or any other dismissal, saves a home-screen history entry
 * when a Controller exists and then exits the application through HomeActivity.
 */
package com.belrilor.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrilor.android.history.HomeHistoryScreenEntry;

public class DevicePolicyPopupDialog extends Dialog {
  HomeActivity homeActivity;
  
  public DevicePolicyPopupDialog(HomeActivity homeActivity) {
    super(homeActivity);
    this.homeActivity=homeActivity;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so that the inflated layout uses it.
    getContext().setTheme(R.style.Theme_Notification);
    setContentView(R.layout.device_policy_dialog);

    Button exitButton=(Button)findViewById(R.id.exitBtn);
    exitButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    });
  }
  public void onStop() {
      super.onStop();
      Controller controller =
         Controller.getController();
      if ( controller != null )
         controller.saveLastViewedScreenHistoryEntry(new HomeHistoryScreenEntry());
      // Runs even when no Controller exists, so stopping this dialog always ends the application.
      this.homeActivity.exitApplication();
  }
}
