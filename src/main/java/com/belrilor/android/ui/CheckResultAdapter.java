/*
 * Supplies the topic rows of the result list from a vector of CheckResultActivity.HitCount
 * objects. Each row shows the topic name and a button showing its hit count. Pressing the button
 * opens a dialog listing the names of the matching index entries in ordinal order. Clicking a row
 * marks it as selected and asks Controller to show the topic's reference. The activity must call
 * setMatchedTopicEntries and setIndex before rows or button clicks can work, because both cast
 * rows to HitCount and look entries up in the index.
 */
package com.belrilor.android.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CheckResultAdapter extends BaseAdapter
implements ListAdapter, AdapterView.OnItemClickListener, TextWatcher {

   private CheckResultActivity checkResultActivity;
   /**
    * Starts as the activity's entries vector, which is empty, and is replaced by the sorted
    * topics.
    */
   private Vector entries;  // Vector<CheckResultActivity.HitCount>
   /**
    * The position that onTextChanged passes back to the activity's selectEntry.
    */
   private int ordinal;
   private CheckIndexActivityMatchListDialog dialog;
   private Index index;

   public CheckResultAdapter(CheckResultActivity checkResultActivity,
         Vector entries, int ordinal) {
      this.checkResultActivity = checkResultActivity;
      this.entries = entries;
      this.ordinal = ordinal;
   }

   public void setIndex(Index index) {
      this.index = index;
   }

   public Index getIndex() {
      return index;
   }

   /**
    * onInvalidated makes the list redraw from the new vector.
    */
   public void setMatchedTopicEntries(Vector entries) {
      this.entries = entries;
      onInvalidated();
   }

   public int getCount() {
      return (entries == null) ? 0 : entries.size();
   }

   public Object getItem(int itemPos) {
      return entries.get(itemPos);
   }

   public long getItemId(int itemPos) {
      return itemPos;
   }

   public boolean hasStableIds() {
      return true;
   }

   public View getView(final int itemPos, View convertView, ViewGroup parent) {
      // Captured as a final value so the click listener created below can read the row it belongs
      // to.
      final int itemPosition = itemPos;
      if (convertView == null) {
         LayoutInflater inflater = checkResultActivity.getLayoutInflater();

         convertView = inflater.inflate(R.layout.mapdrug_item, null);
      }

      // Rows must be HitCount objects, or this cast fails.
      CheckResultActivity.HitCount entry = (CheckResultActivity.HitCount)
         entries.elementAt(itemPos);
      int significance = entry.getCount();


      // Significance indicator.
      Button significanceButton = (Button)convertView.findViewById(R.id.significance);
      significanceButton.setFocusable(false);
      significanceButton.setBackgroundDrawable(checkResultActivity.getResources().getDrawable(R.drawable.relevance));

      // Prefixing an empty string turns the int count into text.
      significanceButton.setText(""+significance);
      significanceButton.setOnClickListener(new View.OnClickListener() {

         /**
          * OnClick listener for showing the index entries matching this topic
          */
         public void onClick(View view) {
            List matchedTopic = new ArrayList();
             if(itemPosition >= 0){
                CheckResultActivity.HitCount entry  = (CheckResultActivity.HitCount)
                entries.elementAt(itemPosition);
                // getOrdinals returns a new vector, so sorting it leaves the HitCount untouched.
                Vector mayBeOrdinals = entry.getOrdinals();
                sortOrdinals(mayBeOrdinals);
                for (int i=0; i<mayBeOrdinals.size(); i++) {
                   // Needs index to have been set through setIndex.
                   IndexEntry indexEntry=index.getEntry((Integer)mayBeOrdinals.get(i));
                   matchedTopic.add(indexEntry.getDisplayName());
                }
                if(matchedTopic != null && matchedTopic.size() > 0){
                   dialog = new CheckIndexActivityMatchListDialog(checkResultActivity,
                                    matchedTopic, "Matches");
                   dialog.show();
                }
             }
         }
      });

      // Text
      TextView textView = (TextView)convertView.findViewById(R.id.list_item_text);
      textView.setText(entry.getTopic().getDisplayName());
      textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      // The selected row gets a translucent white background; recycled views are reset to
      // transparent so that an old highlight does not carry over.
      if(itemPos==getSelectedPosition()) {
         convertView.setBackgroundColor(0x33FFFFFF);
      } else {
         convertView.setBackgroundColor(Color.TRANSPARENT);
      }
      convertView.setTag(entry);
      return convertView;
   }

   public int getItemViewType(int itemPos) {
      return 0;
   }

   public int getViewTypeCount() {
      return 1;
   }

   public boolean areAllItemsEnabled() {
      return true;
   }

   public boolean isEnabled(int itemPos) {
      return true;
   }

   /**
    * Records the selection first, so the highlight is in place when the list redraws after the
    * reference is shown.
    */
   public void onItemClick(AdapterView list, View view, int position, long id) {
      CheckResultActivity.HitCount entry = (CheckResultActivity.HitCount)
         entries.elementAt(position);
      Controller controller = Controller.getController();
      setSelectedPosition(position);
      controller.showReference(entry.getTopic().getReference(), 
            null, checkResultActivity);
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Reselects the stored position only while the activity is not closing and an index has been
      // set; otherwise it does nothing.
      if (!checkResultActivity.isClosing) {
         if (index == null) {
            ;
         } else {
            checkResultActivity.selectEntry(ordinal);
         }
      }
   }

   public void afterTextChanged(Editable arg0) {
   }

   public boolean isEmpty() {
      // Always reports non-empty, even when getCount is 0.
      return false;
   }

   /**
    * Sorts the Integer ordinals in ascending order, in place.
    */
   private void sortOrdinals(Vector ordinals) {
      int n = ordinals.size();
      Integer[] sorted = new Integer[n];
      ordinals.copyInto(sorted);
      Arrays.sort(sorted, new Comparator() {
         public int compare(Object first, Object second) {
            Integer i1 = (Integer) first;
            Integer i2 = (Integer) second;
            return i1.intValue() - i2.intValue();
         }
      });

      ordinals.removeAllElements();
      for (int i = 0; i < n; i++) {
         ordinals.addElement(sorted[i]);
      }
   }
}
