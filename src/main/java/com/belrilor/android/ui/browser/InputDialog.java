/*
 * A dialog that edits the text answer of one FormItem. onCreate builds the layout, shows an
 * explanation chosen by the item's multiple-answer kind, and loads the current text. OK writes the
 * text back and redraws the item's area in the parent view, and either button closes the dialog.
 */
package com.belrilor.android.ui.browser;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilor.android.ui.R;
import com.belrilor.mdp.ui.browser.FormItem;

/**
 * This is the form input popup dialog box. It will be shown if the input box is selected in a form
 */
public class InputDialog extends Dialog implements View.OnClickListener
{
   private EditText editText;
   private Button okButton;
   private View parentView;
   private FormItem formItem;

   /**
    * Creates a new input dialog box for the specified form item.
    *
    * @param parentView View that is redrawn after an answer is entered
    */
   public InputDialog(View parentView, FormItem formItem)
   {
      super(parentView.getContext());

      this.parentView = parentView;
      this.formItem = formItem;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.input);
      setTitle("Enter your answer below");
      editText = (EditText) findViewById(R.id.input);
      // Adds the no-suggestions flag while keeping the input type bits the layout already set.
      editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      okButton = (Button) findViewById(R.id.ok);
      okButton.setOnClickListener(this);

      Button cancel = (Button) findViewById(R.id.cancel);
      cancel.setOnClickListener(this);

      TextView explanation = (TextView) findViewById(R.id.explanation);
      // The ordered case is checked first, so it wins if the item reports both kinds.
      if (formItem.isOrderedMultipleAnswer())
      {
         explanation.setText("Enter your choices in the correct order (use a comma or space to separate your choices).");
      }
      else if (formItem.isUnorderedMultipleAnswer())
      {
         explanation.setText("Enter your choices in any order (use a comma or space to separate your choices).");
      }
      else
      {
         // With a single answer the explanation is GONE, so it takes no space in the layout.
         explanation.setVisibility(View.GONE);
      }

      // The placeholder prompt is not copied into the field; the user starts from an empty box.
      if (!"[Select to enter value]".equals(formItem.text))
      {
         editText.setText(formItem.text);
      }
      else
      {
         editText.setText("");
      }
   }

   public void onClick(View view)
   {
      if (view == okButton)
      {
         // The text is stored exactly as typed, with no trimming or splitting on commas or spaces.
         formItem.text = editText.getText().toString();
         // Only the item's rectangle is redrawn, from (x, y) to (X2, Y2) truncated to int.
         parentView.invalidate((int) formItem.rect.x, (int)formItem.rect.y, (int)formItem.rect.X2(), (int)formItem.rect.Y2());
      }
      // Both buttons close the dialog; Cancel leaves formItem.text unchanged.
      this.dismiss();
   }
}
