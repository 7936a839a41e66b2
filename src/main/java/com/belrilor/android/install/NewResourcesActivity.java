/*
 * Takes a serial number, typed or scanned as a QR code, and lists and downloads the resources it
 * unlocks. onCreate shows the entry form unless the noSerialRequest extra is true and a serial is
 * already stored; in that case it parses the stored serial and goes straight to
 * initializeDownloads. initializeDownloads swaps to the download list, unhides the products for
 * the code and runs a ProductUpdateCheck on a background thread. onDownloadInfoAvailable then runs
 * checkDownloadGroups, after a reader update on the first pass only. A download registers the
 * serial and downloads, or, after redoDownloadInfo, simply downloads. The adapter, productCheck
 * and download button are null until initializeDownloads has run.
 */
package com.belrilor.android.install;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrilor.android.history.NewResourcesHistoryScreenEntry;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadInfo;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.ProductCheck;
import com.belrilor.mdp.install.ProductUpdateCheck;
import com.belrilor.mdp.install.RegistrationItem;
import com.belrilor.mdp.security.Scramble;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.tracking.TrackUpdate;
import com.belrilor.mdp.util.ApplicationState;
import com.elrevio.AdPlatform.RSAdHostView;

public class NewResourcesActivity extends DownloadActivity implements View.OnClickListener {

	/**
	 * When this extra is true and a serial is already stored, the form is skipped and downloads
	 * start at once.
	 */
	public static final String EXTRA_NO_SERIALKEY_REQUEST = "noSerialRequest";

	private EditText serialEditText;
	private EditText accountEditText;
	private Button validateButton;
	private Button changeButton;
	private Button downloadButton;
	private ListView listView;
	private DownloadListAdapter adapter;
	private ProductUpdateCheck productCheck;
	private SerialNumber serialNumber;
	/**
	 * Set by redoDownloadInfo; once true, the reader update is skipped and downloads bypass
	 * registration.
	 */
	private boolean downloadInfoRedone;
	/**
	 * Kept in a field so the yes/no runnables in emptyDownloadGroups can reach the manager created
	 * before the dialog.
	 */
	private DownloadManager downloadManager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Intent intent = this.getIntent();
		String serial = controller.getGlobalValue("/RegistrationScreen/Serial", null);
		// The form is shown when the extra is false or the stored serial is null or blank; e.g.
		// extra true with a stored serial of "  " still shows the form.
		if (intent.getBooleanExtra(EXTRA_NO_SERIALKEY_REQUEST, false) == false
		|| serial == null || serial.trim().length() <= 0) {
			setTitle("Install Lumenbook Resources");
			setContentView(R.layout.register);
			adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
			contentView = (android.view.View) findViewById(R.id.registerlayout);
			controller.setAdValuesOnCreate(adHostView, contentView, this);
			ApplicationState applicationState = controller.getApplicationState();

			serialEditText = (EditText)findViewById(R.id.serial);
			accountEditText = (EditText)findViewById(R.id.account);
			validateButton = (Button)findViewById(R.id.validate);
			changeButton = (Button)findViewById(R.id.change_account);

			// no keyboard suggestions for the serial number
			serialEditText.setInputType(serialEditText.getInputType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// check if they exist and if so then setting them
			final String userName = controller.getGlobalValue("/RegistrationScreen/User", null);

			// A missing user name and an account not marked valid both lead to AccountActivity
			// with request code 100; only a valid account is prefilled.
			if (userName == null) {
				controller.alert(this, "You need a Lumenbook account to install new resources", new Runnable() {
					public void run() {
						Intent intent = new Intent(NewResourcesActivity.this, AccountActivity.class);
						startActivityForResult(intent, 100);
					}
				});
			} else if (applicationState.getGlobalBoolean("/RegistrationScreen/Valid") == false) {
				controller.alert(this, "Your Lumenbook account information could not be verified", new Runnable() {
					public void run() {
						Intent intent = new Intent(NewResourcesActivity.this, AccountActivity.class);
						startActivityForResult(intent, 100);
					}
				});
			} else {
				accountEditText = (EditText) findViewById(R.id.account);
				accountEditText.setText(userName);
			}		
			// The stored serial is prefilled even when the form appears only because the extra was
			// false.
			if (serial != null)
				serialEditText.setText(serial);
			validateButton.setOnClickListener(this);
			changeButton.setOnClickListener(this);

			View closeBtn = findViewById(R.id.scan);
			// The scan button is optional in the layout, so it is wired only when found.
			if( closeBtn != null ) {
				closeBtn.setOnClickListener(doScanBtnClickListener);
			}
		} else {
			try {
				serialNumber = new SerialNumber(serial);
			} catch (Exception e) {
				// A stored serial that can't be parsed is reported and no download starts.
				controller.alert(this, "The serial number you entered is not valid.", new Runnable() {
					public void run() {
						finish();
					}
				});
				return;
			}
			initializeDownloads(serialNumber);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// run our scanning check
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if( scanResult != null ) {
			onScanComplete(scanResult);
			return;
		}

		// parse back the result
		if (resultCode == RESULT_CANCELED) {
			// A cancelled result closes the activity, except for this one request code.
			if(requestCode != 195543262){
				finish();   	
			}
		} else { 
			String userName = controller.getGlobalValue("/RegistrationScreen/User", null);
			accountEditText.setText(userName);
			// Request code 101 resumes a download by replaying the button click, which still
			// honours the downloading flag.
			if (requestCode == 101) {
				onClick(downloadButton);
			}
		}
	}

	public void doScan(View v) {
		new IntentIntegrator(this).initiateScan();
	}

	private void onScanComplete(IntentResult data) {
		String barcodeFormat = data.getFormatName();  
		String barCode = data.getContents();
		// A null format leaves the field unchanged with no message.
		if (barcodeFormat != null) {
			if ("QR_CODE".equals(barcodeFormat)) {
				if (barCode != null) {
					// Only a QR code's contents are copied into the field; they are checked only
					// when the user presses validate.
					serialEditText.setText(barCode);
				} else {
					Toast.makeText(this, "Invalid Serial Number", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Invalid Serial Number Format :" + barcodeFormat, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClick(View view) {
		if (view == validateButton) {
			validate();
		} else if (view == changeButton) {
			controller.alert(this, "Changing your account may change which resources are available on your device.", new Runnable() {
				public void run() {
					Intent intent = new Intent(NewResourcesActivity.this, AccountActivity.class);
					// Passes the resultOk extra to the account screen.
					intent.putExtra("resultOk", true);
					startActivityForResult(intent, 100);
				}
			});
		} else if (view == downloadButton && !downloading) {
			// download selected items
			downloading = true;
			handler.post(new Runnable() {
				public void run() {
					// install new groups
					checkDownloadGroups();
					DownloadItem[] items = getDownloadItems(true);
					if (items.length > 0 ) {
						// instantiate a download manager and download
						downloadManager = new DownloadManager(NewResourcesActivity.this, controller);
						// Registration with the serial happens only on the first pass and only
						// while excluded items are shown.
						if (!downloadInfoRedone && adapter.getShowExcluded()) {
							// register our items and get them ready, if new
							downloadManager.registerAndDownload(serialNumber, items);
						} else {
							// download update items immediately
							downloadManager.download(items);
						}
					}

					// and back to before
					setResult(RESULT_OK);
					adapter.setShowExcluded(false);
					adapter.onChanged();
				}
			});
		}
	}

	/**
	 * Called once the product check has download info; on a pass started by redoDownloadInfo the
	 * reader update is skipped.
	 */
	public void onDownloadInfoAvailable() {
		performingInitialRefresh = false;

		// tell our adapter to complete itself
		adapter.setShowExcluded(true);
		adapter.onChanged();
		updateManager.setReaderItem(productCheck.getReaderItem());

		// specify our next action
		Runnable nextAction = new Runnable() {
			public void run() {
				checkDownloadGroups();
			}
		};

		// perform, or not, our reader update
		if (downloadInfoRedone) {
			nextAction.run();
		} else {
			checkForReaderUpdate(nextAction);
		}
	}

	private void checkDownloadGroups() {
		// Null closes the activity, zero groups goes to emptyDownloadGroups, and otherwise the
		// groups become the list's items.
		DownloadGroup[] downloadGroups = productCheck.getDownloadGroups(true);
		UpdateManager updateManager = controller.getUpdateManager();
		if( downloadGroups != null ) {
			TrackUpdate.foregroundCompletion(TrackUpdate.UPDATETYPE_NEW, downloadGroups.length);
		}
		if (downloadGroups == null) {
			finish();
		} else if (downloadGroups.length == 0) {
			emptyDownloadGroups();
		} else {
			updateManager.setUpdateItems(downloadGroups);
			adapter.onChanged();
		}
	}

	public void updateReceived() {
		// not applicable
	}

	/**
	 * Reruns the whole download setup with the unlock code in place of the serial number, marking
	 * later downloads to skip registration.
	 */
	public void redoDownloadInfo(UnlockCode unlockCode) {
		downloadInfoRedone = true;
		initializeDownloads(unlockCode);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Enter is consumed with no action, so it never reaches the default key handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			PanelController.getPanelController().showSmartSearchAction("");
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void emptyDownloadGroups() {
		downloadManager = new DownloadManager(NewResourcesActivity.this, controller);
		// Three outcomes: a serial that needs registration first asks to register; no up-to-date
		// items shows an alert and closes; otherwise everything is already downloaded and the user
		// is asked to register.
		if (RegistrationItem.needsRegistrationFirst(serialNumber)) {
			// requires registration first to get document codes
			controller.yesno(
				NewResourcesActivity.this,
				"This serial number will first be registered, then the download information will be retrieved.",
				new Runnable() {
					public void run() {
						downloadManager.register(serialNumber);
					}
				},
				new Runnable() {
					public void run() {
						finish();
					}
				});
		} else if (productCheck.getUpToDateItems().length == 0) {
			// no resources for this serial number
			controller.alert(NewResourcesActivity.this,
				"No download information could be found.  If your subscription expired, the resources are not available any more.  Otherwise, please contact Support.",
				new Runnable() {
					public void run() {
						finish();
					}
				});
		} else {
			// some action, if registration is needed
			controller.yesno(
				NewResourcesActivity.this,
				"All Lumenbook resources for this serial number have already been downloaded.  The serial number will now be registered.",
				new Runnable() {
					public void run() {
						downloadManager.register(serialNumber);
					}
				},
				new Runnable() {
					public void run() {
						finish();
					}
				});
		}
	}

	private void validate() {
		Editable editable = serialEditText.getText();
		// The trimmed text is stored as the serial only after it parses, so an invalid entry is
		// never saved.
		String serialnumber = editable.toString().trim();
		try {
			serialNumber = new SerialNumber(serialnumber);
		} catch (Exception sne) {
			serialEditText.setError("The serial number you entered is not valid.");
			return;
		}
		controller.setGlobalValue("/RegistrationScreen/Serial", serialnumber);
		initializeDownloads(serialNumber);
	}

	/**
	 * Takes either a SerialNumber or an UnlockCode, since both are passed in as a Scramble.
	 */
	private void initializeDownloads(Scramble code) {
		performingInitialRefresh = true;
		// Replaces the form with the download list, so the ad host and content views are fetched
		// again from the new layout.
		setContentView(R.layout.download_list);
		adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
		contentView = (android.view.View) findViewById(R.id.downloadlayout);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		// show resources for this serial number
		DownloadInfo[] downloadInfos = ProductCheck.getProductsFor(code);
		for (int i=0; i < downloadInfos.length; i++) {
			// Each product's document id is unhidden before the update starts.
			controller.unhideResourceInDownload(downloadInfos[i].getDocumentId());
		}

		// start our update
		controller.startUpdate();

		// install no items
		UpdateManager updateManager = controller.getUpdateManager();
		// The list starts empty and is filled by checkDownloadGroups once the check reports.
		updateManager.setUpdateItems(new DownloadGroup[0]);

		// set up our adapter
		adapter = new DownloadListAdapter(this, false);

		// set up our list view
		listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setCacheColorHint(0x00000000);

		// set up our download button
		downloadButton = (Button)findViewById(R.id.download);
		downloadButton.setOnClickListener(this);

		// now watch product information resources
		productCheck = new ProductUpdateCheck(controller, downloadInfos);

		// recheck for these products
		ProductCheckProgressTracker tracker = new ProductCheckProgressTracker(this, controller, productCheck);
		// The check runs on its own thread and reports back through onDownloadInfoAvailable.
		Thread t = new Thread(productCheck);
		t.start();
	}

	public void onResume() {
		super.onResume();
		
		if(controller != null && adHostView != null){
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();			
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.NEW_RESOURCE_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(controller != null){
        	controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
        }     
    }
	
	@Override
	public void onPause() {
		super.onPause();

		// As in the free resources screen, history is saved only while the userInfo flag is true.
		if(controller.getApplicationState().getGlobalBoolean("userInfo")) 
			controller.saveLastViewedScreenHistoryEntry(new NewResourcesHistoryScreenEntry());
	}

	/**
	 * Created as a field initializer; its switch acts only on the scan button's id and ignores any
	 * other view.
	 */
	private View.OnClickListener doScanBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			case R.id.scan:
				doScan(v);
				break;
			}
		}
	};
}
