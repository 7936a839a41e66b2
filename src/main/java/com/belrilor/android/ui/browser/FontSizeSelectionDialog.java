/*
 * Shows the text sizes from the resource arrays as a single-choice list with the browser's current
 * size checked, and applies the picked one. A pick is saved as a global integer in the application
 * state, which getFontSize reads back. The browser is resized and laid out only when the pick
 * differs from its current size.
 */
package com.belrilor.android.ui.browser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.util.ApplicationState;

/**
 * Lets the user choose the text size of a browser. The sizes are the ones the
 * settings offer (fontSize_entries / fontSize_values); the choice is stored as
 * the "fontSize" setting and the browser is laid out again with it.
 */
public class FontSizeSelectionDialog extends Dialog implements AdapterView.OnItemClickListener
{
   public static final int DEFAULT_FONT_SIZE = 16;

   private Browser browser;
   /**
    * Filled in onCreate; a list position from sizeNames indexes this array, so the two resource
    * arrays must line up entry by entry.
    */
   private String[] sizeValues;

   public FontSizeSelectionDialog(Context context, Browser browser)
   {
      super(context);
      this.browser = browser;
   }

   /**
    * @return the text size the user chose, 16 until one is chosen
    */
   public static int getFontSize()
   {
      Controller controller = Controller.getController();
      ApplicationState applicationState = (controller != null) ? controller.getApplicationState() : null;
      // With no controller, no application state or no stored key, the default of 16 is returned.
      if (applicationState != null && applicationState.containsGlobalKey(Controller.KEY_FONTSIZE))
      {
         return applicationState.getGlobalInt(Controller.KEY_FONTSIZE);
      }
      return DEFAULT_FONT_SIZE;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setTitle("Text Size");

      String[] sizeNames = getContext().getResources().getStringArray(R.array.fontSize_entries);
      sizeValues = getContext().getResources().getStringArray(R.array.fontSize_values);

      ListView listView = new ListView(getContext());
      listView.setAdapter(new ArrayAdapter<String>(getContext(),
            android.R.layout.simple_list_item_single_choice, sizeNames));
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setOnItemClickListener(this);

      int currentSize = browser.getFontSize();
      // Every value must parse as an integer, or parseInt throws; if none equals the current size,
      // no entry is checked.
      for (int i = 0; i < sizeValues.length; i++)
      {
         if (Integer.parseInt(sizeValues[i]) == currentSize)
         {
            listView.setItemChecked(i, true);
            break;
         }
      }
      setContentView(listView);
   }

   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      int size = Integer.parseInt(sizeValues[position]);
      ApplicationState applicationState = Controller.getController().getApplicationState();
      if (applicationState != null)
      {
         // The choice is stored even when it equals the current size.
         applicationState.setGlobalInt(Controller.KEY_FONTSIZE, size);
      }
      // Picking 16 while the browser is already at 16 only stores the value and closes the dialog,
      // with no relayout.
      if (size != browser.getFontSize())
      {
         browser.setFontSize(size);
         browser.relayout();
      }
      dismiss();
   }
}
