/*
 * Groups download items under one product name, tag line and tag URL. A group is built either
 * around a single item or from a list of document ids, and extractGroupedItems later pulls the
 * matching items out of a master list. Inclusion, hiding and size queries fan out to every member
 * item, and addIncludedItemsTo merges the included ones into a shared download list ordered by
 * file size. save and load persist an array of groups through DataSource as a count followed by
 * each group's versioned record.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DownloadGroup {

	/**
	 * Writes the group count, then each group's record. Any exception is printed and swallowed, so
	 * a failed save leaves no signal for the caller, and the stream is closed in finally either
	 * way.
	 */
	static public final void save(String filename, DownloadGroup[] downloadGroups) {
		DataSource dataSource = DataSource.getInstance();
		OutputStream os = null;
		try {
			os = dataSource.openOutputStream(2,
				"K000DATA",
				filename);
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeInt(downloadGroups.length);
				for (int i = 0; i < downloadGroups.length; i++) {
					downloadGroups[i].serialize(dos);
				}
				dos.flush();
		}
		catch (Exception e) {
			System.out.println("DownloadGroup.save: " + e);
		}
		finally {
			DataSource.close(os);
		}
	}

	/**
	 * Never returns null: any read failure discards the groups read so far and returns an empty
	 * array.
	 */
	static public final DownloadGroup[] load(String filename) {
		DownloadGroup[] downloadGroups = null;
		DataSource dataSource = DataSource.getInstance();
		InputStream is = null;
		try {
			is = dataSource.openInputStream(2,
				"K000DATA",
				filename);
				DataInputStream dis = new DataInputStream(is);
				int n = dis.readInt();
				downloadGroups = new DownloadGroup[n];
				for (int i = 0; i < downloadGroups.length; i++) {
					downloadGroups[i] = deserialize(dis);
				}
		}
		catch (Exception e) {
			System.out.println("DownloadGroup.load: " + e);
			downloadGroups = new DownloadGroup[0];
		}
		finally {
			DataSource.close(is);
		}
		return downloadGroups;
	}

	private DownloadItem[] downloadItems;
	private String productName;
	private String tagLine;
	private String tagUrl;
	private boolean packagedDownload;
	private String[] documentIds;
	private String parentDocId;

	private DownloadGroup() { }

	/**
	 * Leaves downloadItems null, so extractGroupedItems must run before any method that reads the
	 * item array.
	 */
	public DownloadGroup(DownloadItem downloadItem, String[] documentIds) {
		this.documentIds = documentIds;
		productName = downloadItem.getProductName();
		tagLine = downloadItem.getTagLine();
		tagUrl = downloadItem.getTagUrl();
		packagedDownload = false;
		parentDocId = downloadItem.getDocumentId(); //The parent of all update docs should be itself
	}

	public DownloadGroup(DownloadItem downloadItem, String[] documentIds, boolean isPackagedDownload) {
		this.documentIds = documentIds;
		productName = downloadItem.getProductName();
		tagLine = downloadItem.getTagLine();
		tagUrl = downloadItem.getTagUrl();
		packagedDownload = isPackagedDownload;
		parentDocId = downloadItem.getDocumentId(); //The parent of all update docs should be itself
	}

	/**
	 * parentDocId stays null here, which makes addIncludedItemsTo sort this item into the whole
	 * target list by size.
	 */
	public DownloadGroup(DownloadItem downloadItem) {
		downloadItems = new DownloadItem[] { downloadItem };
		productName = downloadItem.getProductName();
		tagLine = downloadItem.getTagLine();
		tagUrl = downloadItem.getTagUrl();
		// Can't be packaged download as not a group
		packagedDownload = false;
	}

	public boolean isPackagedDownload() {
		return packagedDownload;
	}

	/**
	 * Each master item is compared against every id, by document id or creator id. Matches are
	 * collected and removed from others, while master is left unchanged. Without documentIds the
	 * existing items are kept, and the result is true only when the group holds at least one item.
	 */
	public boolean extractGroupedItems(Vector master, Vector others) {
		if (documentIds != null) {
			Vector group = new Vector();
			int n = master.size();
			for (int i = 0; i < n; i++) {
				DownloadItem downloadItem = (DownloadItem)master.elementAt(i);
				int jn = documentIds.length;
				for (int j = 0; j < jn; j++) {
					String documentId = documentIds[j];
					if (documentId.equals(downloadItem.getDocumentId())
						|| documentId.equals(downloadItem.getCreatorId())) {
						group.addElement(downloadItem);
						others.removeElement(downloadItem);
					}
				}
			}
			setDownloadItems(group);
		}
		return (downloadItems.length>0);
	}

	/**
	 * Drops hidden items and re-sorts the rest; an item hidden through hide() disappears only
	 * after this runs.
	 */
	public void recalculate() {
		Vector v = new Vector();
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			DownloadItem downloadItem = downloadItems[i];
			if (!downloadItem.isHidden()) {
				v.addElement(downloadItem);
			}
		}
		setDownloadItems(v);
	}

	/**
	 * Copies into a fresh array sorted by case-sensitive String.compareTo on each item's toString.
	 */
	private void setDownloadItems(Vector v) {
		downloadItems = new DownloadItem[v.size()];
		v.copyInto(downloadItems);
		ArraysImpl.sort(downloadItems, new ComparatorImpl() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
	}

	public int getCount() {
		return downloadItems.length;
	}

	/**
	 * An out-of-range index yields null rather than an exception.
	 */
	public DownloadItem getItem(int index) {
		return (index >= 0 && index < downloadItems.length)
		? downloadItems[index]
		                : null;
	}

	/**
	 * Only marks matches as included; non-matching items keep their current flag.
	 */
	public void includeDocumentId(String documentId) {
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			DownloadItem downloadItem = downloadItems[i];
			if (documentId.equals(downloadItem.getDocumentId())
					|| documentId.equals(downloadItem.getCreatorId())) {
				downloadItem.setIncluded(true);
			}
		}
	}

	public void setIncluded(boolean set) {
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			downloadItems[i].setIncluded(set);
		}
	}

	public boolean isIncluded() {
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			if (downloadItems[i].isIncluded()) {
				return true;
			}
		}
		return false;
	}

	public void hide(AbstractController controller) {
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			downloadItems[i].hide(controller);
		}
	}

	/**
	 * True for an empty group, since no item can veto.
	 */
	public boolean canHide() {
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			if (!downloadItems[i].canHide()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums only included items, so the result is 0 when nothing is included.
	 */
	public int getDeviceSize() {
		int size = 0;
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			DownloadItem downloadItem = downloadItems[i];
			if (downloadItem.isIncluded()) {
				size += downloadItem.getDeviceSize();
			}
		}
		return size;
	}

	public String getProductName() {
		return productName;
	}

	public String getTagLine() {
		return tagLine;
	}

	public boolean hasTagUrl() {
		return tagUrl != null && tagUrl.length() > "http://".length();
	}

	public String getTagUrl() {
		return tagUrl;
	}

	/**
	 * With no parent, every included item is inserted into the whole list after the last entry
	 * whose file size does not exceed its own. For example, sizes [5, 20] plus 10 gives [5, 10,
	 * 20]. With a parent, existing entries are left alone: the parent item goes at the current
	 * boundary, and the boundary then advances so that later items sort only among the ones added
	 * after it.
	 */
	public void addIncludedItemsTo(Vector v) {
		int currentDownloadSize = v.size();
		if (parentDocId == null) currentDownloadSize = 0;
		int n = downloadItems.length;
		for (int i = 0; i < n; i++) {
			DownloadItem downloadItem = downloadItems[i];
			if (downloadItem.isIncluded()) {
				int pos = currentDownloadSize;
				if ((parentDocId == null) || (!parentDocId.equals(downloadItem.getDocumentId()))) {
					// add the install file items in order of size
					for ( ; pos < v.size(); pos++) {
						DownloadItem other = (DownloadItem)v.elementAt(pos);
						if (other.getFilesize() > downloadItem.getFilesize()) {
							break;
						}
					}
				} else {
					currentDownloadSize++;
				}
				v.insertElementAt(downloadItem, pos);
			}
		}
	}

	/**
	 * Compacts the array in place: once a match is seen, each later element shifts down to
	 * packIndex, which counts the kept items. Removing A from [A, B, A, C] leaves [B, C].
	 */
	public boolean removeItem(String docId) {
		boolean removedAtLeastOne = false;
		int packIndex = 0;
		for (int scanIndex = 0;	scanIndex < downloadItems.length; scanIndex++) {
			DownloadItem item = downloadItems[scanIndex];
			if(removedAtLeastOne) downloadItems[packIndex] = downloadItems[scanIndex];
			if(item.getDocumentId().equals(docId)) {
				removedAtLeastOne = true;
			}
			else {
				packIndex++;
			}
		}
		if(removedAtLeastOne) {
			DownloadItem[] updatedDownloadItems = new DownloadItem[packIndex];
			System.arraycopy(downloadItems,0,updatedDownloadItems,0, updatedDownloadItems.length);
			downloadItems = updatedDownloadItems;
		}
		return removedAtLeastOne;
	}

	public String toString() {
		return productName;
	}

	// Serialiation
	static final byte VERSION = 2;

	/**
	 * Record layout: version byte, product name, flagged tag line, flagged tag URL, packaged flag,
	 * parent id (the text "null" when absent), item count, then the items.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeByte(VERSION);
		dos.writeUTF(productName);
		if (writeBooleanHasObject(dos, tagLine)) {
			dos.writeUTF(tagLine.toString());
		}
		if (writeBooleanHasObject(dos, tagUrl)) {
			dos.writeUTF(tagUrl.toString());
		}
		dos.writeBoolean(packagedDownload);
		if (parentDocId == null) {  //No parent document is known
			dos.writeUTF("null");
		} else {
			dos.writeUTF(parentDocId);
		}

		int n = downloadItems.length;
		dos.writeInt(n);
		for (int i = 0; i < n; i++) {
			downloadItems[i].serialize(dos);
		}
	}

	static public final DownloadGroup deserialize(DataInputStream dis) throws IOException {
		DownloadGroup item = new DownloadGroup();
		item.readFromDataStream(dis);
		return item;
	}

	/**
	 * Records older than version 2 carry no parent id, so parentDocId stays null for them. A
	 * stored parent id that is literally "null" also reads back as null.
	 */
	private boolean readFromDataStream(DataInputStream dis) throws IOException {
		productName = null;
		tagLine = null;
		tagUrl = null;
		downloadItems = null;
		packagedDownload = false;

		int internalVersion = dis.readByte();
		productName = dis.readUTF();
		if (dis.readBoolean()) {
			tagLine = dis.readUTF();
		}
		if (dis.readBoolean()) {
			tagUrl = dis.readUTF();
		}
		packagedDownload = dis.readBoolean();

		if (internalVersion >= 2) {
			parentDocId = dis.readUTF();
			if (parentDocId.equals("null")) parentDocId = null;
		}

		int n = dis.readInt();
		downloadItems = new DownloadItem[n];
		for (int i = 0; i < n; i++) {
			downloadItems[i] = DownloadItem.deserialize(dis);
		}

		return true;
	}

	private boolean writeBooleanHasObject(DataOutputStream dos, Object object) throws IOException {
		boolean hasObject = (object != null);
		dos.writeBoolean(hasObject);
		return hasObject;
	}

	/**
	 * Renames the group and replaces its items with the given vector, sorted the same way as
	 * elsewhere.
	 */
	public void recreateFormularyGroup(Vector v) {
		productName = "Formulary Plans";
		setDownloadItems(v);
	}

}
