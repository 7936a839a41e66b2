package com.belrilor.android.ui.branding.history;

import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.history.AbstractBrandingHistoryEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * History entry for a branded panel: the title that holds the panel XML, the panel topic and the
 * tab and list positions the panel was left at.
 */
public class BrandingHistoryEntry extends AbstractBrandingHistoryEntry
{
	private String documentId;
	private String panelTopicUrl;
	private int tabIndex;
	private int listIndex;

	/**
	 * Needed by the history managers, which recreate entries by class name before deserializing.
	 */
	public BrandingHistoryEntry()
	{
	}

	public BrandingHistoryEntry(String documentId, String panelTopicUrl, int tabIndex, int listIndex)
	{
		this.documentId = documentId;
		this.panelTopicUrl = panelTopicUrl;
		this.tabIndex = tabIndex;
		this.listIndex = listIndex;
		// The display name is set only when the title is installed. Otherwise it stays unset.
		Title title = getTitle();
		if (title != null)
			setDisplayName(title.getDisplayName());
	}

	@Override
	public String getDocumentId()
	{
		return documentId;
	}

	public String getPanelTopicUrl()
	{
		return panelTopicUrl;
	}

	public int getTabIndex()
	{
		return tabIndex;
	}

	public int getListIndex()
	{
		return listIndex;
	}

	@Override
	public Title getTitle()
	{
		// The title is looked up on every call. Once it is removed, the entry becomes invalid and
		// can no longer be viewed.
		return documentId == null ? null : TitleManager.getInstance().getTitle(documentId);
	}

	/**
	 * Shows the panel again at the saved tab and list position.
	 */
	@Override
	public boolean view(AbstractController controller)
	{
		// False means the panel could not be shown, because its title is gone.
		if (getTitle() == null)
			return false;
		PanelController.getPanelController().view(documentId, panelTopicUrl, tabIndex, listIndex);
		return true;
	}

	/**
	 * The same panel of the same title counts as the same entry, whatever tab was showing.
	 */
	@Override
	public boolean isIdentical(HistoryEntry entry)
	{
		if (entry instanceof BrandingHistoryEntry)
		{
			BrandingHistoryEntry other = (BrandingHistoryEntry)entry;
			// Tab and list positions are ignored. A null id or url never matches, even against an
			// equal entry.
			return documentId != null && documentId.equals(other.documentId)
				&& panelTopicUrl != null && panelTopicUrl.equals(other.panelTopicUrl);
		}
		return false;
	}

	@Override
	public boolean isValid()
	{
		return isValidEntry && getTitle() != null;
	}

	@Override
	public void serialize(DataOutputStream dos) throws IOException
	{
		super.serialize(dos);
		// writeUTF cannot take null, so a missing id or url is written as an empty string.
		dos.writeUTF(documentId == null ? "" : documentId);
		dos.writeUTF(panelTopicUrl == null ? "" : panelTopicUrl);
		dos.writeInt(tabIndex);
		dos.writeInt(listIndex);
	}

	@Override
	public boolean deserialize(DataInputStream dis, int version) throws IOException
	{
		super.deserialize(dis, version);
		// The fields are read in the order serialize writes them, after the base class's part.
		documentId = dis.readUTF();
		panelTopicUrl = dis.readUTF();
		tabIndex = dis.readInt();
		listIndex = dis.readInt();
		Title title = getTitle();
		if (title != null)
			setDisplayName(title.getDisplayName());
		// An empty id or url means the entry was saved without one, so reading it reports failure.
		return documentId.length() > 0 && panelTopicUrl.length() > 0;
	}
}
