/*
 * Lists CheckboxItems with checkboxes and tracks the selection in two parallel vectors.
 * listOrdinalSelected holds list positions and decides how each checkbox is drawn.
 * relativeSelectedOrdinals holds the items' own ordinals and is what getRelativeSelectedOrdinals
 * reports. Every item starts out selected. setChecked, onSelectAll and onClearAll change both
 * vectors together so they stay in step, and the list redraws through onInvalidated.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Adapter for a vector of checkboxItems.
 */
public class CheckboxListAdapter extends ArrayAdapter
implements ListAdapter, AdapterView.OnItemClickListener {

   private Activity activity;
   private CheckboxItem[] items;
   /**
    * List positions of the checked rows, used only to draw checkbox state.
    */
   Vector listOrdinalSelected = new Vector();
   /**
    * The CheckboxItem ordinals of the checked rows, in the order they were checked.
    */
   Vector relativeSelectedOrdinals = new Vector();

   public CheckboxListAdapter(Activity activity, CheckboxItem [] items) {
      super(items);
      this.activity = activity;
      this.items = items;
      // Initial state for selected set
      if(items!=null) {
        for(int i=0; i<items.length; ++i) {
            listOrdinalSelected.addElement(new Integer(i));
            relativeSelectedOrdinals.addElement(new Integer(items[i].getOrdinal()));
        }
      }
   }

   public View getView(final int itemPos, View convertView, ViewGroup parent) {
      CheckboxItem item = items[itemPos];

      if (convertView == null) {
         LayoutInflater inflater = activity.getLayoutInflater();
         convertView = inflater.inflate(R.layout.list_checkboxitem_with_extra,
               null);
      }
      
      // Text
      ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.list_item_extra);
      TextView textView = (TextView)convertView.findViewById(R.id.list_item_text);
      
      imageButton.setVisibility(View.GONE);
      
      textView.setText(item.getText());
      
      
      // Hook the checkbox onto the compound button view
      CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.list_item_checkbox);
      checkBox.setFocusable(false);

      // The listener is cleared before the state is set, so that setting a recycled checkbox's
      // state does not fire the previous row's listener.
      checkBox.setOnCheckedChangeListener(null);
      // Checkbox state. listOrdinalSelected is a re-usable item but
      // the ordinal itself is what is reported out
      if(listOrdinalSelected.contains(new Integer(itemPos))) {
         checkBox.setChecked(true);
      } else {
         checkBox.setChecked(false);
      }

      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Redraws only when the stored state actually changed.
            if (setChecked(itemPos, checked)) {
               onInvalidated();
            }
         }
      });

      // The checkbox is stored as the tag so that onItemClick can reach it from the row view.
      convertView.setTag(checkBox);
      return convertView;
   }

   public int getViewTypeCount() {
      return 2;
   }

   /**
    * Removes both values and re-adds them only when checked, so neither vector ever holds
    * duplicates. It returns whether the state changed: for a row that was checked and is now
    * unchecked, itemState is true and checked is false, so it returns true.
    */
   private boolean setChecked(int position, boolean checked) {
      CheckboxItem item = items[position];
      boolean itemState = listOrdinalSelected.removeElement(new Integer(position));
      relativeSelectedOrdinals.removeElement(new Integer(item.getOrdinal()));
      if(checked) {
        relativeSelectedOrdinals.addElement(new Integer(item.getOrdinal()));
        listOrdinalSelected.addElement(new Integer(position));
      }
      return itemState != checked;
   }

   public void onSelectAll() {
      relativeSelectedOrdinals.removeAllElements();
      listOrdinalSelected.removeAllElements();

      for( int ix=0; ix<items.length; ++ix ) {
          listOrdinalSelected.addElement(new Integer(ix));
          CheckboxItem item = items[ix];
          relativeSelectedOrdinals.addElement(new Integer(item.getOrdinal()));
      }
      onInvalidated();
   }

   public void onClearAll() {
      relativeSelectedOrdinals.removeAllElements();
      listOrdinalSelected.removeAllElements();
      onInvalidated();
   }

   public Vector getRelativeSelectedOrdinals() {
      return relativeSelectedOrdinals;
   }

   /**
    * Toggling the checkbox fires its listener, which already calls setChecked. The second call
    * below repeats the same value, so the membership of both vectors is unchanged.
    */
   public void onItemClick(AdapterView list, View view, int position, long id) {
      onInvalidated();
      setSelectedPosition(position);
      CheckBox checkBox = (CheckBox) view.getTag();
      if(checkBox.isChecked()) {
          checkBox.setChecked(false);
      } else {
          checkBox.setChecked(true);
      }
      setChecked(position, checkBox.isChecked());
      list.setSelection(position);
   }
}
