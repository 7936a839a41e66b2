/*
 * Shows the topics cited by a set of index entries the user picked, ranked by how many of those
 * entries cite each topic. showMatchingTopics stores the index and hides the list. It then runs a
 * background task through controller.showBusy that loads the entries for the given ordinals and
 * calls computeTopics, which builds one HitCount per referenced topic id and sorts them with
 * sortTopics. A task posted to the UI thread then hands the ranked topics vector to
 * CheckResultAdapter. The entries, ordinals, topics and index fields are shared between that
 * background task and the UI handlers. The show button, history entries and ad state all read what
 * showMatchingTopics stored.
 */
package com.belrilor.android.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.android.history.CheckResultHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackContainer;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class CheckResultActivity extends ArtActivity {
   private static final boolean DBG = false;
   public static final String LOG_TAG = "CheckResultActivity";

   private ListView listView;
   private Index index;
   /**
    * Filled in the same order as ordinals, one IndexEntry per ordinal. The adapter is first built
    * on this vector and is later switched to topics.
    */
   private Vector entries;  // Vector<IndexEntry>
   private Vector ordinals; // Vector<Integer>
   /**
    * Only exists during computeTopics. It is keyed by reference id so that each topic gets a
    * single HitCount, and it is set back to null once topics is filled.
    */
   private Hashtable union; // <topic.id, HitCount>
   // sorted by highest hit count and alphabetical
   private Vector topics; // Vector<HitCount>
   protected IndexEntry indexEntry;
   private Controller controller;
   protected CheckResultAdapter checkResultAdapter;
   protected InteractionMap ixMap;
   protected TextView headerName;
   protected TextView titleName;
   protected Drawable[] significanceDrawable;
   private RelativeLayout panel;
   private ImageButton showButton;

   /**
    * Restored from the "checkedordinals" bundle key in apply. It is passed back under the same key
    * when menu item 2 returns to the title's checkbox selection.
    */
   private Vector checkedOrdinals;
   private RSAdHostView adHostView;
   private View contentView;

   @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         setContentView(R.layout.map_drug);
         controller = Controller.getController();

         adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
         contentView = findViewById(R.id.overlayPanel);

         // The ad values need both the ad host and the overlay panel that were looked up just
         // above.
         controller.setAdValuesOnCreate(adHostView, contentView, this);

         entries = new Vector();
         topics = new Vector();
         panel = (RelativeLayout) findViewById(R.id.overlayPanel);

         headerName = (TextView) findViewById(R.id.header_text);
         titleName = (TextView) findViewById(R.id.title_name);
         titleName.setText(title.getDisplayName());

         LinearLayout searchLayout =
            (LinearLayout) findViewById(R.id.search_edit_frame);
         // The search frame is part of the shared layout but has no use on this screen.
         searchLayout.setVisibility(View.GONE);

         showButton = (ImageButton) findViewById(R.id.show_btn);
         showButton.setOnClickListener(new View.OnClickListener() {

            /**
             * OnClick listener for showing the index entries selected by the user
             */
            public void onClick(View view) {
               List matchedTopic = new ArrayList();
               // Sorts the stored ordinals vector in place, so the ascending order remains
               // afterwards for createHistoryEntry and for any caller sharing that vector.
               sortOrdinals(ordinals);
               for (int i=0; i<ordinals.size(); i++) {
                  IndexEntry indexEntry=index.getEntry((Integer)ordinals.get(i));
                  matchedTopic.add(indexEntry.getDisplayName());
               }
               // The dialog title is the entry count followed by index attribute 5. For example,
               // three ordinals give "3 " followed by that attribute.
               String titleName = matchedTopic.size() +" "+checkResultAdapter.getIndex().getAttribute(5);
               CheckIndexActivityMatchListDialog dialog = new CheckIndexActivityMatchListDialog(CheckResultActivity.this,
               matchedTopic, titleName);

               dialog.show();
            }
         });
         showButton.setVisibility(View.VISIBLE);

         // Marquee scrolling of a TextView needs single-line mode and the selected state, so both
         // headers set all three.
         titleName.setEnabled(true);
         titleName.setSingleLine(true);
         titleName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
         titleName.setSelected(true);

         headerName.setEnabled(true);
         headerName.setSingleLine(true);
         headerName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
         headerName.setSelected(true);

         // The adapter starts on the still-empty entries vector, so the list shows no rows until
         // setMatchedTopicEntries replaces it.
         checkResultAdapter = new CheckResultAdapter(this, entries, 0);
         listView = (ListView) findViewById(android.R.id.list);
         listView.setAdapter(checkResultAdapter);
         listView.setOnItemClickListener(checkResultAdapter);
         listView.setVisibility(View.GONE);
         setWallpaper();
   }

   @Override
      public void onResume() {
         super.onResume();
         if ( controller != null ) {
            controller.setAdValuesOnResume( adHostView, contentView, this );
            // Does nothing until showMatchingTopics has set index.
            setRemedyLocalState();
         }
      }

   /**
    * Sets the Remedy local state of the ad host view for the current index.
    */
   private void setRemedyLocalState(){
      if(adHostView != null && index != null){
         adHostView.clearLocalState();
         adHostView.setValueForLocalStateKey(this, Controller.CHECKBOX_RESULT_VIEW_TYPE, Controller.VIEW_TYPE);
         adHostView.setValueForLocalStateKey(this, index.getDisplayName(), Controller.VIEW_NAME);
         Title currentTitle = index.getTitle();
         // An empty document id is stored when the index has no title, so the key is still
         // written.
         String documentId = "";
         if (currentTitle != null) {
            documentId = currentTitle.getDocumentId();
         }
         adHostView.setValueForLocalStateKey(this, documentId, Controller.DOCUMENT_ID);
      }
   }

   @Override
      public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);

         if ( controller != null )
            controller.setAdValuesOnConfigurationChange( newConfig, adHostView, contentView, this );
      }

   @Override
      protected void onDestroy() {
         super.onDestroy();
         if (DBG) dbgLog("onDestroy");
         checkResultAdapter = null;
      }

   @Override
      public void onPause() {
         super.onPause();
         if (DBG) dbgLog("onPause");
      }

   public Index getIndex() {
      return index;
   }

   @Override
      public boolean onOptionsItemSelected(MenuItem item) {
         boolean handled = true;
         switch ( item.getItemId() ) {
            // Pushes this screen onto the back stack before leaving, so going back returns here.
            // The bundle stays null when no checked ordinals were restored.
            case 2:
               {
                  // Provide path back to document checkbox selection
                  Bundle bundle = null;
                  if ( checkedOrdinals != null ) {
                     bundle = new Bundle();
                     bundle.putIntArray("checkedordinals", TypeConversions.vectorToIntArray(checkedOrdinals));
                  }
                  controller.addBackstackEntry(createHistoryEntry());
                  controller.showTitle(title, bundle);
               }
               break;
            case 3:
               {
                  IndexLinkManager indexLinkManager;

                  // Builds the link manager on the index held by the adapter, which setIndex sets
                  // only after topics are loaded.
                  indexLinkManager = new IndexLinkManager( this, checkResultAdapter.getIndex() );

                  indexLinkManager.selectTitleGroup(controller.getTitleManager().getNavigationLinkGroups());
               }
               break;
            default:
               handled = super.onOptionsItemSelected(item);
               break;
         }
         return handled;
      }

   //*******************************************
   // State Machine.
   //*******************************************
   @Override
      protected void apply(Bundle bundle) {
         if (bundle != null) {
            int rememberedOrdinal;

            // -1 marks "no remembered ordinal". Only an ordinal inside the current entries range
            // is reselected.
            rememberedOrdinal = bundle.getInt("ordinal", -1);
            int[] ints = bundle.getIntArray("checkedordinals");
            if (ints != null)
               checkedOrdinals= TypeConversions.intArrayToVector(ints);

            if(rememberedOrdinal>=0 && entries!=null &&
                  rememberedOrdinal < entries.size()) {
               selectEntry(rememberedOrdinal);
            }

         }

      }

   @Override
   public HistoryEntry createHistoryEntry() {
      // Needs indexEntry, which the background task in showMatchingTopics assigns, so this is
      // valid only after that task has run.
      CheckResultHistoryEntry e = new CheckResultHistoryEntry(index, indexEntry.getOrdinal(), 
            checkResultAdapter.getSelectedPosition(), ordinals, -1, null);
      return( e );
   }

   /**
    * Re-setting the adapter makes the list rebuild its rows with the new selection. The list is
    * scrolled so the selected row sits one below the top; for example, position 5 scrolls to 4 and
    * position 0 scrolls to 0.
    */
   protected void selectEntry(int selectedPosition) {
      listView.setAdapter(checkResultAdapter);
      checkResultAdapter.setSelectedPosition(selectedPosition);
      if (selectedPosition > 0)
         listView.setSelection(selectedPosition -1);
      else
         listView.setSelection(selectedPosition);
   }

   private void dbgLog(String s) {
      Log.d(LOG_TAG, s);
   }

   //**************************************************************************
   // Show Methods
   // 
   //**************************************************************************
   public void showMatchingTopics(Index index, Vector ordinals, 
         final int ordinal, Bundle queryBundle)
   {
      // The panel and list stay hidden until the background task has built the topics.
      panel.setVisibility(View.INVISIBLE);
      listView.setVisibility(View.GONE);
      this.index = index;
      // Called after index is assigned, because setRemedyLocalState skips its work while index is
      // null.
      setRemedyLocalState();
      setArtTitle(index.getTitle());
      controller.showBusy(this, "Loading...Please wait",
            5, 
            new Runnable() {
               public void run() {
                  // Runs inside the busy task, away from the UI thread, so no views are touched
                  // here.
                  indexEntry = index.getEntry(ordinal);
                  CheckResultActivity.this.ordinals = ordinals;
                  // Cleared first so that repeated calls do not append to the previous entries.
                  entries.removeAllElements();
                  int n = ordinals.size();
                  for (int i = 0; i < n; i++) {
                     int ord = ((Integer) CheckResultActivity.this.ordinals.
                           elementAt(i)).intValue();
                     entries.addElement(index.getEntry(ord));
                  }
                  // Reads the entries and ordinals that were just set.
                  computeTopics();
                  // View changes must run on the UI thread, so they are posted to the title
                  // activity.
                  controller.getTitleActivity().runOnUiThread(new Runnable() {
                     public void run() {
                        panel.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);

                        // The header is the topic count followed by index attribute 4.
                        headerName.setText(topics.size() + " " + index.getAttribute(4));
                        checkResultAdapter.setMatchedTopicEntries(topics);
                        checkResultAdapter.setIndex(index);
                        // The entry ordinal is used directly as the list position.
                        listView.setSelection(ordinal);
                     }
                  });

                  // History is saved only when the application's global "userInfo" flag is true.
                  if ( controller != null && controller.getApplicationState().getGlobalBoolean("userInfo")) {
                     controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
                  }
               }
            });
   }

   //*******************************************
   // Local Implementation stuff.
   //*******************************************
   // Once we get the list of ordinals 
   // compute the topics, sort them
   private void computeTopics() {
      // Passes the index, the ordinals as an int array and the label "Symptoms" to
      // TrackContainer.request before the topics are computed.
      TrackContainer.request(index, TypeConversions.vectorToIntArray(ordinals), "Symptoms");
      if (union == null) {
         union = new Hashtable();
         int n = entries.size();
         for (int i = 0; i < n; i++) {
            IndexEntry entry = (IndexEntry) entries.elementAt(i);
            Reference[] refs = entry.getReferences();
            // Each reference of each entry is counted under its id. For example, if entries A and
            // B both cite reference r, then r's HitCount holds A and B and has count 2.
            for (int j = 0; j < refs.length; j++) {
               Reference ref = refs[j];
               HitCount hc = (HitCount) union.get(ref.getId());
               if (hc == null) {
                  union.put(ref.getId(), new HitCount(entry, ref));
               } else {
                  hc.addRef(entry, ref);
               }
            }
         }
      }

      topics.removeAllElements();
      Enumeration iter = union.elements();
      while (iter.hasMoreElements()) {
         HitCount hc = (HitCount) iter.nextElement();
         topics.addElement(hc);
      }
      // Discarding the table makes the next call rebuild it from the current entries instead of
      // reusing stale counts.
      union = null;
      sortTopics(topics);
   }

   /**
    * Groups the index entries that cite one topic; getCount is the number of grouped entries. The
    * Reference kept is the one from the first entry that cited the topic.
    */
   public static class HitCount {
      private Reference ref;
      private Vector entries;
      private IndexEntry lastEntry;
      HitCount(IndexEntry entry, Reference ref) {
         this.ref = ref;
         entries = new Vector();
         entries.addElement(entry);
         lastEntry = entry;         
      }

      void addRef(IndexEntry entry, Reference ref) {
         // lastEntry is set only in the constructor, so only a repeat of that first entry is
         // refused; it is printed and not added.
         if (lastEntry == entry) {
            // this should not be happening
            System.out.println("SECOND ADDREF FOR SAME INDEX ENTRY: " + 
                  entry.getDisplayName());
         } else {
            entries.addElement(entry);
         }
      }

      int getCount() {
         return entries.size();
      }

      /**
       * Returns a new vector of boxed ordinals in the order the entries were added, so callers can
       * sort it without reordering the group.
       */
      Vector getOrdinals() {
         Vector ordinals = new Vector(entries.size());
         int n = entries.size();
         for (int i = 0; i < n; i++) {
            IndexEntry entry = (IndexEntry) entries.elementAt(i);
            ordinals.addElement(new Integer(entry.getOrdinal()));
         }
         return(ordinals);
      }

      Topic getTopic() {
         return ref.getTopic();
      }
   }

   /**
    * Orders topics by descending hit count, with ties broken by ascending display name. For
    * example, counts b=3, a=1, c=3 sort to b, c, a.
    */
   private void sortTopics(Vector topics) {
      int n = topics.size();
      HitCount[] sorted = new HitCount[n];
      topics.copyInto(sorted);
      Arrays.sort(sorted, new Comparator() {
         public int compare(Object first, Object second) {
            HitCount hc1 = (HitCount) first;
            HitCount hc2 = (HitCount) second;
            // Subtracting hc1 from hc2 puts larger counts first.
            int diff = hc2.getCount() - hc1.getCount();
            if (diff == 0) {
               // sort in ascending order when counts are equal
               return hc1.getTopic().compareDisplayName(
                     hc2.getTopic().getDisplayName());
            } else {
               return diff;
            }
         }
      });

      // Refills the same vector object, so the adapter keeps seeing the sorted list through its
      // reference.
      topics.removeAllElements();
      for (int i = 0; i < n; i++) {
         topics.addElement(sorted[i]);
      }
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
