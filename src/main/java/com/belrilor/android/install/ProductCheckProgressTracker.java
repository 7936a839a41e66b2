/*
 * Shows a progress dialog while a product check runs and, once the check reports it is done, sends
 * the user to the account screen, to a deregistration alert, or on to the download information,
 * depending on the check's account error. The constructor registers this tracker with the check,
 * so the check drives start and done. Both methods post their work to the handler so the dialog is
 * only touched from that handler's thread. Cancelling stops the check as well, and both cancelling
 * and an error finish the owning activity.
 */
package com.belrilor.android.install;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.install.FreeProductCheck;
import com.belrilor.mdp.install.ProductCheck;
import com.belrilor.mdp.install.SubscriptionCheck;

/**
 * Controls the progress of a {@link ProductCheck}
 */
class ProductCheckProgressTracker extends AbstractProgressTracker
{
	private DownloadActivity activity;
	private Controller controller;
	private ProductCheck productCheck;

	/**
	 * Hooks itself in as the check's progress tracker, so it has to be built before the check
	 * begins reporting.
	 */
	public ProductCheckProgressTracker(DownloadActivity activity, Controller controller,
		ProductCheck productCheck)
	{
		super(activity);
		this.activity = activity;
		this.controller = controller;
		this.productCheck = productCheck;
		productCheck.setProgressTracker(this);
	}

	@Override
	protected int getViewId()
	{
		return R.layout.progress;
	}

	@Override
	protected void onError()
	{
		activity.finish();
	}

	@Override
	public void cancel()
	{
		super.cancel();
		// Cancels the underlying check as well as the dialog, then closes the activity that owns
		// them.
		productCheck.cancel();
		activity.finish();
	}

	@Override
	public void start(String message)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setTitle(message);
				show();
			}
		});
	}

	@Override
	public void done()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// If the dialog is no longer showing, done does nothing, so no follow-up
					// dialog or screen is opened.
					if (isShowing())
					{
						try
						{
							// A failure to dismiss is ignored so that the routing by account error
							// below still runs.
							dismiss();
						}
						catch (Exception e)
						{
						}
						// 1 and 2: credentials problem, 3: machine deregistered on the server
						if (productCheck.getAccountError() == 1 ||
							productCheck.getAccountError() == 2)
						{
							askForCredentials();
						}
						else if (productCheck.getAccountError() == 3)
						{
							serverDeregistrationAlert();
						}
						else
						{
							// With no account error, the activity takes over and presents the
							// download information.
							activity.onDownloadInfoAvailable();
						}
					}
				}
				catch (Exception e)
				{
					// Any failure in the routing is only printed, so the posted task never
					// rethrows on the handler thread.
					System.out.println("ProductCheckProgressTracker.done: " + e);
				}
			}
		});
	}

	/**
	 * Both branches show an alert whose OK button leads to account verification; they differ only
	 * in the message shown.
	 */
	protected void askForCredentials()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonPos)
			{
				doAccountVerification();
			}
		};

		// An empty stored user under this key means no account has been entered yet, so a fixed
		// prompt replaces the check's own error message.
		if (controller.getGlobalValue("/RegistrationScreen/User", "").length() == 0)
		{
			new AlertDialog.Builder(getContext())
				.setMessage("To check for resources, a valid Belrilor account is required.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("OK", listener)
				.create()
				.show();
		}
		else
		{
			new AlertDialog.Builder(getContext())
				.setMessage(productCheck.getAccountErrorMessage())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("OK", listener)
				.create()
				.show();
		}
	}

	/**
	 * The OK button only finishes the activity; unlike a credential error, deregistration offers
	 * no route to the account screen.
	 */
	protected void serverDeregistrationAlert()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonPos)
			{
				activity.finish();
			}
		};

		new AlertDialog.Builder(getContext())
			.setMessage(productCheck.getAccountErrorMessage())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton("OK", listener)
			.create()
			.show();
	}

	/**
	 * Finishes the current activity, then opens the account screen and passes in onSuccess the
	 * screen to continue with after a successful login.
	 */
	protected void doAccountVerification()
	{
		activity.finish();
		if (productCheck instanceof FreeProductCheck)
		{
			FreeProductCheck freeProductCheck = (FreeProductCheck) productCheck;
			Intent intent = new Intent(getContext(), AccountActivity.class);
			intent.putExtra("onSuccess", "FreeResourcesActivity");
			// Free checks also pass on the value of getOnlyFreeSerialNumber to the account screen.
			intent.putExtra("onlyFreeSerialNumber", freeProductCheck.getOnlyFreeSerialNumber());
			getContext().startActivity(intent);
		}
		else if (productCheck instanceof SubscriptionCheck)
		{
			Intent intent = new Intent(getContext(), AccountActivity.class);
			intent.putExtra("onSuccess", "UpdateResourcesActivity");
			getContext().startActivity(intent);
		}
		else
		{
			// Any other check type reaching this point is an unexpected state, and the activity
			// has already been finished by then.
			throw new RuntimeException("Unexpected missing credentials");
		}
	}
}
