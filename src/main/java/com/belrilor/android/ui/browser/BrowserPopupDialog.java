package com.belrilor.android.ui.browser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrilor.mdp.ui.browser.DecisionNode;
import com.belrilor.mdp.ui.browser.FlowchartPath;

/**
 * The options of a flowchart decision node, shown below the node when the
 * user selects it. Choosing one hands it to the BrowserView, which follows the
 * path through that option.
 */
public class BrowserPopupDialog extends Dialog implements AdapterView.OnItemClickListener
{
   DecisionNode decisionNode;
   FlowchartPath path;
   private BrowserView browserView;
   private RectF viewRect;

   /**
    * @param viewRect the node's area in the browser's page coordinates
    */
   public BrowserPopupDialog(Context context, BrowserView browserView, DecisionNode decisionNode,
         FlowchartPath path, RectF viewRect)
   {
      super(context);
      this.browserView = browserView;
      this.decisionNode = decisionNode;
      this.path = path;
      this.viewRect = viewRect;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The window feature has to be requested before setContentView, or Android throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      ListView listView = new ListView(getContext());
      listView.setAdapter(new ArrayAdapter<String>(getContext(),
            android.R.layout.simple_list_item_single_choice, decisionNode.getChoiceListStrings()));
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      int currentChoice = decisionNode.getCurrentChoice();
      // A negative choice means none was made yet, so no option is checked.
      if (currentChoice >= 0)
      {
         listView.setItemChecked(currentChoice, true);
      }
      listView.setOnItemClickListener(this);
      setContentView(listView);
      setCanceledOnTouchOutside(true);

      // Place the options just below the node as it is shown on the screen
      if (viewRect != null)
      {
         int[] location = new int[2];
         browserView.getLocationOnScreen(location);
         float scale = browserView.getInnerView().getCurrScale();
         // This converts the node's bottom edge from page to screen coordinates. For example, top
         // 100, bottom 200, scale 1.5 and scroll 50 give 100 + 300 - 50 = 350.
         int y = location[1] + (int) (viewRect.bottom * scale) - browserView.getScrollY();
         // The dialog moves only when that point lies within the browser's visible height.
         // Otherwise it keeps its default position.
         if (y > location[1] && y < location[1] + browserView.getHeight())
         {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = y;
            getWindow().setAttributes(params);
         }
      }
   }

   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      // The popup closes before the selection is applied, so it is gone when the path is followed.
      dismiss();
      browserView.applySelection(position);
   }
}
