/*
 * Wraps another download item and delegates its descriptive getters to it, while downloading the
 * reader package from that item's server into the local data source under a fixed document id and
 * file name. The download records the local URL of the saved file, and install later hands that
 * URL to the system package installer, so install must follow download. Progress goes to any
 * attached tracker, and failures are reported through showError instead of being thrown.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.util.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reader to install.
 */
public class ReaderItem extends DownloadItem
{

	/** The document id under which the reader is stored */
	public static final String DOCID = "UPDREADR";

	/** The filename to use */
	public static final String FILENAME = "belrilor.apk";

	private DownloadItem item;
	private String localUrl;

	public ReaderItem(DownloadItem item)
	{
		super(item);
		this.item = item;
	}
	
	@Override
	public String getProductName()
	{
		return item.getProductName();
	}

	@Override
	public String getProductKey()
	{
		return item.getProductKey();
	}

	@Override
	public String getServerName()
	{
		return item.getServerName();
	}

	@Override
	public String getFileName()
	{
		return item.getFileName();
	}

	public int getFileSize()
	{
		return item.getFilesize();
	}

	@Override
	public int getDeviceSize()
	{
		return item.getDeviceSize();
	}

	@Override
	public boolean isIncluded()
	{
		return item.isIncluded();
	}

	@Override
	public void download()
	{
		// Resets the error state so that an earlier failure does not end the copy loop below,
		// which stops as soon as hasError is true.
		clearError();

		InputStream is = null;
		OutputStream os = null;

		ProgressTracker progressTracker = getProgressTracker();
		if (progressTracker != null)
		{
			progressTracker.start(getProductName());
			progressTracker.update(0, getDeviceSize(), 0);
		}
		try
		{
			String url = "http://" + getServerName() + getFileName();
			is = WebConnector.open(12289, url, null, null);
			
			DataSource ds = DataSource.getInstance();
			// Free space is checked against the file size before anything is written.
			ds.checkAvailableMemory(getFileSize(), new String[0]);
			if (is != null)
			{
				os = ds.openOutputStream(DOCID, FILENAME);
				// The local URL is set as soon as the output opens, before any bytes are copied.
				localUrl = ds.getUrlFor(DOCID, FILENAME);
				byte[] buf = new byte[8192];
				int position = 0;
				int count = is.read(buf);
				// Copies in 8192-byte chunks until end of stream or until an error is flagged;
				// position is a running total, so after three full reads the tracker sees 24576.
				while (count > 0 && !hasError())
				{
					if (progressTracker != null)
					{
						position += count;
						progressTracker.update(position);

					}
					os.write(buf, 0, count);
					count = is.read(buf);
				}
				os.close();
				// Clearing os stops the finally block from closing the stream a second time.
				os = null;
			}
			else
				throw new IOException("Cannot open a connection to the web server");
		}
		catch (Exception e)
		{
			showError("The download failed: ", e);
		}
		finally
		{
			if (os != null) try { os.close(); } catch (Exception e) {}
			try { is.close(); } catch (Exception e) {}
		}
		// The tracker hears done whether the download succeeded or failed.
		if (progressTracker != null) progressTracker.done();
	}
	
	/**
	 * Opens the package installer on the file saved by download; any failure, including no
	 * activity that can handle the intent, is only printed.
	 */
	public void install(Activity activity)
	{
		try
		{
			// Show Package Installer allowing the user to choose what to do.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(localUrl), "application/vnd.android.package-archive");
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			System.out.println("ReaderItem.install: " + e);
		}
	}
}
