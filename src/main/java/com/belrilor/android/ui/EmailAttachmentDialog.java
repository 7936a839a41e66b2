/*
 * Collects e-mail recipients, an optional first and last name, and a choice of attachments, then
 * passes them to the controller. The nested FileAttachmentDialog is both the list adapter and the
 * item-click listener for the checklist. It reads and writes the outer listOrdinalSelected vector,
 * so the selection survives the checklist being closed and reopened. Every attachment starts
 * checked when that dialog is built. Confirm validates the address text, maps the selected
 * ordinals back to AttachmentDetails in selection order, and hands them to the controller before
 * dismissing.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilor.mdp.ui.AttachmentDetails;
import com.belrilor.mdp.util.EmailValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EmailAttachmentDialog extends Dialog {
	private Activity parentActivity;

	private Vector<AttachmentDetails> attachmentDetail;

	private Controller controller;

	private FileAttachmentDialog pdfAttachmentdialog;

	/**
	 * Shared by both dialogs: it is assigned in each onCreate and used by the inner adapter's
	 * register, unregister and onInvalidated calls.
	 */
	private List dataSetObservers;

	private ListView listView;

	/**
	 * The ordinals of the entries that are selected.
	 */
	private Vector<Integer> listOrdinalSelected = new Vector<Integer>();

	public EmailAttachmentDialog(Activity parentActivity,
			Vector<AttachmentDetails> attachmentDetail) {
		super(parentActivity);
		this.parentActivity = parentActivity;
		this.attachmentDetail = attachmentDetail;
		controller = Controller.getController();
		// Must follow the assignment of attachmentDetail, because the FileAttachmentDialog
		// constructor immediately checks every attachment in it.
		pdfAttachmentdialog = new FileAttachmentDialog(parentActivity);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.dataSetObservers = new ArrayList();

		getContext().setTheme(R.style.Theme_Notification);
		setContentView(R.layout.email_attachment);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		final EditText emailEditText = (EditText) findViewById(R.id.emailedittext);
		// Clicking the field or leaving it clears any validation error that Confirm has shown.
		emailEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailEditText.setError(null);
			}
		});
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					emailEditText.setError(null);
				}
			}
		});

		Button attachment = (Button) findViewById(R.id.attachment);
		attachment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The guard keeps a second show() from being called on a checklist that is already
				// visible.
				if (pdfAttachmentdialog != null
						&& !pdfAttachmentdialog.isShowing()) {
					emailEditText.setError(null);
					pdfAttachmentdialog.show();
				}
			}
		});

		final EditText firstNameEditText = (EditText) findViewById(R.id.firstnameedittext);
		final EditText lastNameEditText = (EditText) findViewById(R.id.lastnameedittext);

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String emailList = emailEditText.getText().toString();
				if (emailList == null || emailList.trim().length() == 0) {
					emailEditText.requestFocus();
					emailEditText
							.setError("Please provide E-mail address.");
				} else if (emailList.trim().length() > 0
						&& !EmailValidator.isValidEmailAddresses(emailList)) {
					emailEditText.requestFocus();
					emailEditText
							.setError("Please enter valid E-mail address(s) separated by commas.");
				} else {
					String firstName = firstNameEditText.getText().toString();
					if (firstName == null) {
						firstName = "";
					}
					String lastName = lastNameEditText.getText().toString();
					if (lastName == null) {
						lastName = "";
					}
					Vector<AttachmentDetails> tempVector = new Vector<AttachmentDetails>();
					if (listOrdinalSelected != null) {
						// With no attachment selected, the controller is not called, yet the
						// dialog still dismisses below.
						if (listOrdinalSelected.size() > 0) {
							for (int i = 0; i < listOrdinalSelected.size(); i++) {
								// tempVector follows the order of listOrdinalSelected, which is
								// check order rather than list order, because setChecked appends
								// each newly checked ordinal at the end.
								tempVector.add(attachmentDetail
										.elementAt(listOrdinalSelected.get(i)));
							}
							controller.addToEmailAttachmentList(
									EmailValidator
											.getCommaSeparatedEmailAddresses(emailList),
									firstName, lastName, tempVector);
						}
					}
					dismiss();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The inner dialog is itself the ListAdapter: it has one view type, its ids equal positions,
	 * and its state lives in the outer fields.
	 */
	private class FileAttachmentDialog extends Dialog implements ListAdapter,
	AdapterView.OnItemClickListener {

		public FileAttachmentDialog(Context context) {
			super(context);
			// Runs during outer construction, when listOrdinalSelected already exists from its
			// field initializer, so a new dialog starts with ordinals 0 to size-1 selected.
			checkAllAttachments();
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Assigned before setAdapter below, because the ListView registers its observer
			// through registerDataSetObserver as soon as the adapter is set.
			dataSetObservers = new ArrayList();

			getContext().setTheme(R.style.Theme_Notification);
			setContentView(R.layout.pdf_checklist);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			Button doneButton = (Button) findViewById(R.id.done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FileAttachmentDialog.this.dismiss();
				}
			});

			listView = (ListView) findViewById(android.R.id.list);
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
			listView.setCacheColorHint(0);
		}

		/**
		 * Check all the attachments in the list
		 */
		private void checkAllAttachments() {
			if (attachmentDetail != null) {
				for (int i = 0; i < attachmentDetail.size(); i++) {
					setChecked(i, true);
				}
			}
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			// Duplicate registrations are ignored, so each observer gets one onChanged per
			// invalidation.
			if (!dataSetObservers.contains(observer)) {
				dataSetObservers.add(observer);
			}
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservers.remove(observer);
		}

		public int getCount() {
			return attachmentDetail.size();
		}

		public Object getItem(int position) {
			return attachmentDetail.elementAt(position);
		}

		public long getItemId(int position) {
			// Positions double as ids, matching the ordinals stored in listOrdinalSelected.
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getView(final int itemPos, View convertView, ViewGroup parent) {
			final int itemPosition = itemPos;
			// Recycled rows reuse convertView, and only a null one is inflated.
			if (convertView == null) {
				convertView = parentActivity.getLayoutInflater().inflate(
						R.layout.list_checkboxitem_with_extra, null);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item_text);
			AttachmentDetails pdfDetail = (AttachmentDetails) attachmentDetail
					.get(itemPos);
			textView.setText(pdfDetail.getDisplayName());

			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.list_item_checkbox);
			checkBox.setFocusable(false);
			// Note that we must make sure that any previous listenter is
			// removed before we set the initial value because we may be reusing
			// an old view that already had a onCheckedChange listener attached
			// to
			// it.
			checkBox.setOnCheckedChangeListener(null);
			// Integer compares by value, so contains matches the stored ordinal.
			if (listOrdinalSelected.contains(new Integer(itemPosition))) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			ImageButton imageButton = (ImageButton) convertView
					.findViewById(R.id.list_item_extra);
			imageButton.setFocusable(false);
			// The row layout's extra button is kept invisible but still takes up its space.
			imageButton.setVisibility(View.INVISIBLE);

			checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only a real state change notifies observers and reselects the row; a
							// repeat of the current state makes setChecked return false, and
							// nothing happens.
							if (setChecked(itemPosition, isChecked)) {
								onInvalidated();
								listView.setSelection(itemPosition);
							}
						}
					});

			// The tag stores the checkbox so onItemClick can toggle it straight from the row view.
			convertView.setTag(checkBox);

			return convertView;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean isEmpty() {
			return attachmentDetail.size() == 0;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void onItemClick(AdapterView list, View view, int position,
				long id) {
			onInvalidated();

			// Toggling the checkbox fires the listener set in getView, which already records the
			// change. The setChecked call below then finds the ordinal in the requested state and
			// returns false.
			CheckBox checkBox = (CheckBox) (view.getTag());
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}

			setChecked(position, checkBox.isChecked());
			list.setSelection(position);
		}

		/**
		 * Notifies the observers the the view data has changed.
		 */
		protected void onInvalidated() {
			int count = dataSetObservers.size();
			for (int i = 0; i < count; i++) {
				DataSetObserver observer = (DataSetObserver) dataSetObservers
						.get(i);
				observer.onChanged();
			}
		}

		/**
		 * Checks an item with given ordinal if checked is true or un-checks it
		 * if checked is false
		 * 
		 * @param ordinal
		 * @param checked
		 * @return true if change was successful. (Otherwise false because it
		 *         was already in that state.)
		 */
		private boolean setChecked(int ordinal, boolean checked) {
			// removeElement reports whether the ordinal was present, which is its previous state.
			// For example, if ordinal 3 is unchecked and checked is true, nothing is removed, 3 is
			// appended and the method returns true. If ordinal 3 is already checked and checked is
			// true, it is removed and re-appended at the end, and the method returns false.
			boolean itemState = listOrdinalSelected
					.removeElement(new Integer(ordinal));

			if (checked) {
				listOrdinalSelected.addElement(new Integer(ordinal));
			}
			return itemState != checked;
		}

	}
}
